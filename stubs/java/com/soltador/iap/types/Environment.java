// Stand-in for an app-store billing library's environment type (not rebuilt).
package com.soltador.iap.types;

public enum Environment {
	LIVE
}
