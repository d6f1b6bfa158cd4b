/*
 * Holds the display data for one promoted app and builds its image URLs by joining the shared
 * static baseUrl, the item's locale and a file name. Thumbnail and other images sit under an extra
 * appId folder, but the icon does not. If baseUrl or locale is unset, Java string joining puts the
 * text "null" into the URL.
 */
package com.soltador.promo.apps;

import java.util.ArrayList;

class AppItem {
  public String appName;
  public String description;
  public String tagline;
  public String website;
  public ArrayList<String> screenshots;
  public boolean featured;
  public String link;
  public String developer;
  public String category;
  public String version;
  public String locale;
  public String bannerPath;
  private String appId;
  private String icon;
  private String thumbnail;
  public PromoDialog.BadgeType badgeType;
  /**
   * Static, so one value serves the URLs of every item.
   */
  public static String baseUrl;
  
  public AppItem(String appId) {
    this.appId = appId;
  }
  
  public String iconUrl() {
    return baseUrl + locale + "/" + icon;
  }
  
  public void setIcon(String icon) {
    this.icon = icon;
  }
  
  public String thumbnailUrl() {
    // With baseUrl "b/", locale "en", appId "x" and thumbnail "t.png", this gives "b/en/x/t.png".
    return baseUrl + locale + "/" + appId +  "/" + thumbnail;
  }
  
  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }
  
  public String imageUrl(String img) {
	  return baseUrl+locale+"/"+appId+"/"+img;
  }
  
}
