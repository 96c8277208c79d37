// Stand-in for the StartApp ad SDK: ad preferences, unused without ads.
package com.startapp.sdk.adsbase.model

class AdPreferences
