// Stand-in for an app-store billing library's purchase updates (not rebuilt): no data.
package com.soltador.iap.model;

public class PurchaseUpdates {
}
