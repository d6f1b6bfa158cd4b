/*
 * Lists the two units a distance can be shown in.
 */
package com.soltador.app.common.model;

public enum DistanceUnit {
	KMS, MILES
}
