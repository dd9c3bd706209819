/*
 * Reads the studio id, studio name, API address and business name from app resources once, in the
 * constructor, and never changes them afterwards. Application builds one of these in onCreate, so
 * the values stay fixed for the life of the process.
 */
package com.weldaza.fma.model;

import android.content.Context;

import com.weldaza.points6.R;

// Studio and API settings from res/values/settings.xml
public class AppSettings {

    private final int studioId;
    private final String studio;
    private final String apiAddress;
    private final BusinessInfo businessInfo;

    public AppSettings(Context context) {
        studioId = context.getResources().getInteger(R.integer.studio_id);
        studio = context.getString(R.string.studio_name);
        apiAddress = context.getString(R.string.api_address);
        businessInfo = new BusinessInfo(context.getString(R.string.business_name));
    }

    public int getStudioID() {
        return studioId;
    }

    public String getStudio() {
        return studio;
    }

    public BusinessInfo getBusinessInfo() {
        return businessInfo;
    }

    public String getApiAddress() {
        return apiAddress;
    }

    /**
     * Wraps only the business name, which is set at construction.
     */
    public static class BusinessInfo {
        private final String name;

        BusinessInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
