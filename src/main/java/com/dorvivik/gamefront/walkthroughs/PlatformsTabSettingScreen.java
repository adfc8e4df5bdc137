/*
 * Settings tab screen that adds nothing; all behavior comes from TabSettingScreen.
 */
package com.dorvivik.gamefront.walkthroughs;

public class PlatformsTabSettingScreen extends TabSettingScreen {
}
