package com.torbebex.buildings.activity.profile;

/**
 * The name every caller starts and the manifest declares; the screen itself is
 * BuildingProfileActivity, the type BuildingProfileAdapter works with.
 */
public class BuildingProfileActivityV2 extends BuildingProfileActivity {
}
