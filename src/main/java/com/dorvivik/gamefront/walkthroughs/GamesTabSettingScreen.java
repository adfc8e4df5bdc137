/*
 * Adds no members, so every behaviour comes from TabSettingScreen unchanged.
 */
package com.dorvivik.gamefront.walkthroughs;

public class GamesTabSettingScreen extends TabSettingScreen
{
}
