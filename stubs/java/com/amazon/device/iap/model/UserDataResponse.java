// Stand-in for the Amazon In-App Purchasing SDK's user data reply (not rebuilt): no data.
package com.amazon.device.iap.model;

public class UserDataResponse {
}
