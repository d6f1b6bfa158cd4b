// Stand-in for an app-store billing library's item type (not rebuilt).
package com.soltador.iap.types;

public enum ItemType {
	ENTITLED
}
