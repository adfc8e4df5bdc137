/*
 * Share action provider that registers itself as its own target listener, so each share choice is
 * logged as a Menu click event through Tracker.
 */
package com.dorvivik.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.dorvivik.common.analytics.Tracker;

public class TrackedShareActionProvider extends ShareActionProvider
    implements ShareActionProvider.OnShareTargetSelectedListener {

  public TrackedShareActionProvider(Context context) {
    super(context);
    setOnShareTargetSelectedListener(this);
  }

  @Override
  public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
    // The label is "Share: " plus the readable name, for example "Share: Gmail" when the Gmail
    // package is chosen.
    Tracker.trackEvent("Menu", "click", "Share: " + getName(intent));
    return false;
  }

  /**
   * Maps the chosen component's package name to a readable label by exact string match. Packages
   * not listed fall back to the raw package name, so every target still gets a label.
   */
  private String getName(Intent intent) {
    ComponentName component = intent.getComponent();
    String name;
    String packageName = component.getPackageName();
    if (packageName.equals("com.facebook.katana")) {
      name = "Facebook";
    } else if (packageName.equals("com.twitter.android")) {
      name = "Twitter";
    } else if (packageName.equals("com.google.android.apps.plus")) {
      name = "Google+";
    } else if (packageName.equals("com.android.email")) {
      name = "Email";
    } else if (packageName.equals("com.google.android.gm")) {
      name = "Gmail";
    } else if (packageName.equals("com.android.mms")) {
      name = "SMS";
    } else if (packageName.equals("com.google.android.apps.docs")) {
      name = "Clipboard";
    } else if (packageName.equals("com.skype.raider")) {
      name = "Skype";
    } else if (packageName.equals("com.google.android.apps.googlevoice")) {
      name = "Google Voice";
    } else if (packageName.equals("com.android.bluetooth")) {
      name = "Bluetooth";
    } else if (packageName.equals("com.linkedin.android")) {
      name = "LinkedIn";
    } else if (packageName.equals("com.google.android.googlequicksearchbox")) {
      name = "Google Search";
    } else if (packageName.equals("com.box.android")) {
      name = "Box";
    } else {
      name = packageName;
    }
    return name;
  }
}
