/*
 * Gives HockeyApp's crash manager a plain-text description of app and SDK state to attach to crash
 * reports. It also asks for reports to upload automatically while the default crash handler still
 * runs. getDescription reads the shared Meridian SDK settings. When MeridianApplication has a
 * loaded app, it also reads that app's location, organization, maps and facilities. An error while
 * gathering stops the report at that point and appends the error message, so a partial description
 * is still returned.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.LocationInfo;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.OrganizationInfo;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.maps.MapInfo;

import java.util.List;

import net.hockeyapp.android.CrashManagerListener;

public class DebugInfoReporter extends CrashManagerListener {

    /**
     * Used only to read the application label through the package manager for the "App Name" line.
     */
    private Context context;

    public DebugInfoReporter(Context context) {
        this.context = context;
    }

    @Override
    public String getDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append("Meridian Application Info\n");
        builder.append("-------------------------\n\n");

        try {
            // The whitelabel version and its numeric code in parentheses are fixed values here,
            // not read from the package.
            builder.append("Whitelabel version: ")
                    .append("1.1.0")
                    .append(" (")
                    .append(11000)
                    .append(")\n");
            builder.append("SDK version: ").append(Meridian.getShared().getSDKVersion()).append("\n");
            builder.append("App Name: ")
                    .append(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .append("\n\n");

            builder.append("\n");

            builder.append("SDK\n");
            builder.append("Editor Token: ");
            String token = Meridian.getShared().getEditorToken();
            if (token != null) {
                // Writes "..." followed by the six characters that end one before the last
                // character. For example, a 20-character token gives substring(13, 19). With fewer
                // than seven characters, substring throws and the catch below ends the report.
                builder.append("...").append(token.substring(token.length() - 7, token.length() - 1));
            } else {
                builder.append("null");
            }
            builder.append("\n");
            builder.append("API Base Url: ").append(Meridian.getShared().getAPIBaseUri()).append("\n");
            builder.append("Tags Base Url: ").append(Meridian.getShared().getTagsBaseUri()).append("\n");
            builder.append("AppMaker Enabled: ").append(Meridian.getShared().appMakerEnabled()).append("\n");
            builder.append("Campaigns Enabled: ").append(Meridian.getShared().campaignsEnabled()).append("\n");
            builder.append("Show Blue Dot: ").append(Meridian.getShared().showBlueDot()).append("\n");
            builder.append("Show Compass: ").append(Meridian.getShared().showCompass()).append("\n");
            builder.append("Show Maps: ").append(Meridian.getShared().showMaps()).append("\n");
            builder.append("Show Tags: ").append(Meridian.getShared().showTags()).append("\n");
            builder.append("\n");

            // The app sections appear only when loadApp(false) returns an app. They then read
            // everything from getCurrentApp().
            if (MeridianApplication.loadApp(false) != null) {
                builder.append("Location Info\n");
                LocationInfo appinfo = MeridianApplication.getCurrentApp().getLocationInfo();
                // A missing location info, like a missing organization further down, is reported
                // as a "... is null" line instead of failing.
                if (appinfo != null) {
                    builder.append("Location Id: ").append(appinfo.getKey().getId()).append("\n");
                    builder.append("Location Name: ").append(appinfo.getName()).append("\n");
                    builder.append("Published: ").append(appinfo.isPublished()).append("\n");
                    builder.append("Locked: ").append(appinfo.isLocked()).append("\n");
                    builder.append("Incomplete: ").append(appinfo.isIncomplete()).append("\n");
                    // No newline follows the last field. The "\n" after the if/else ends the line
                    // in both branches.
                    builder.append("Location Sharing Enabled: ").append(appinfo.isLocationSharingEnabled());
                } else {
                    builder.append("appinfo is null");
                }
                builder.append("\n");
                builder.append("\n");

                builder.append("Organization Info\n");
                OrganizationInfo orginfo = MeridianApplication.getCurrentApp().getOrganization();
                if (orginfo != null) {
                    builder.append("Org id: ").append(orginfo.getId()).append("\n");
                    builder.append("Org name: ").append(orginfo.getName()).append("\n");
                    builder.append("Account enabled: ").append(orginfo.isAccountEnabled()).append("\n");
                    builder.append("Location Sharing enabled: ").append(orginfo.isLocationSharingEnabled());
                } else {
                    builder.append("organization is null");
                }
                builder.append("\n");
                builder.append("\n");

                builder.append("Maps\n");
                List<MapInfo> maps = MeridianApplication.getCurrentApp().getMaps();
                // Null and empty lists are told apart, for example "maps is null" versus "maps is
                // empty". The facilities list below is treated the same way.
                if (maps == null || maps.isEmpty()) {
                    builder.append("maps is ").append(maps == null ? "null" : "empty").append("\n");
                } else {
                    for (MapInfo map : maps) {
                        builder.append("Map ").append(map.getKey().getId()).append(" - ").append(map.getName()).append("\n");
                        // A map without a group key prints "Group null - " followed by its group
                        // name.
                        builder.append("Group ").append(map.getGroupKey() != null ? map.getGroupKey().getId() : "null").append(" - ").append(map.getGroupName()).append("\n");
                        builder.append("Default: ").append(map.isDefaultMap()).append("\n");
                        builder.append("Invalid: ").append(map.isInvalid()).append("\n");
                        builder.append("Outdoor: ").append(map.isOutdoor()).append("\n");
                    }
                }
                builder.append("\n");

                builder.append("Facilities\n");
                List<Facility> facilities = MeridianApplication.getCurrentApp().getFacilities();
                if (facilities == null || facilities.isEmpty()) {
                    builder.append("facilities is ").append(facilities == null ? "null" : "empty").append("\n");
                } else {
                    for (Facility facility : facilities) {
                        builder.append("Facility: ").append(facility.getName()).append("\n");
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means getDescription always returns text. The message follows a
            // blank line, and a null message prints as "null".
            builder.append("\n");
            builder.append(t.getMessage()).append("\n");
        }

        return builder.toString();
    }

    @Override
    public boolean ignoreDefaultHandler() {
        // Returning false keeps the platform's default crash handling running after HockeyApp
        // records the crash.
        return false;
    }

    @Override
    public boolean shouldAutoUploadCrashes() {
        // Returning true uploads stored crash reports without asking the user.
        return true;
    }

}
