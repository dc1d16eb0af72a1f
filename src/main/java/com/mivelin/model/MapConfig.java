/*
 * Holds the map display choices: tile source, line width, line gap and broken or transparent line
 * style. Each setter changes one field on this instance and then passes the whole object to
 * App.me.setMapConfig. Each getter reads from App.me.getMapConfig() instead of this instance, then
 * maps the stored code to a mode or a string resource label.
 */
package com.mivelin.model;

import com.mivelin.R;
import com.mivelin.app.App;

public class MapConfig {
    /**
     * Source codes stored in mapSrc.
     */
    public static final int MapMiveLin = 0;
    public static final int MapMiveLinTerrian = 1;
    public static final int MapOpenCycle = 2;
    public static final int MapMapQuest = 3;

    /**
     * Width codes: thin 0, normal 1 and thick 2, matching the cases in getCurLineWidthLabel.
     */
    public static int LineWidthNormal = 1;
    public static int LineWidthThick = 2;
    public static int LineWidthThin = 0;

    public boolean useBrokenLine;
    public boolean useTransparentLine;

    public int mapSrc;
    public int lineWidth;
    public int lineGap;

    /**
     * Defaults to broken, opaque lines on the MiveLin map, with normal width and a gap of 1.
     */
    public MapConfig() {
        useBrokenLine = true;
        useTransparentLine = false;
        mapSrc = MapMiveLin;
        lineWidth = LineWidthNormal;
        lineGap = 1;
    }

    public void setMapConfig(int mode) {
        // mode should be a Map* source code. The whole object is handed to App.me, so this
        // instance's other fields go with it.
        mapSrc = mode;
        App.me.setMapConfig(this);
    }

    public int getCurMapConfigMode() {
        // Codes 0 to 2 and code 4 are returned as they are. Any other value, including 3, maps to
        // MapMapQuest, so 7 gives 3.
        int curMode = App.me.getMapConfig().mapSrc;
        switch (curMode) {
            case MapMiveLin:
                return MapMiveLin;
            case MapMiveLinTerrian:
                return MapMiveLinTerrian;
            case MapOpenCycle:
                return MapOpenCycle;
            case 4:
                return 4;
            default:
                return MapMapQuest;

        }
    }

    /**
     * Unknown sources fall back to the MiveLin label.
     */
    public int getCurMapConfigLabel() {
        // Code 4 has no label of its own here, so it also shows the MiveLin label.
        int curMode = App.me.getMapConfig().mapSrc;
        switch (curMode) {
            case MapMiveLin:
                return R.string.TXT_MAP_Trail_Watch;
            case MapMiveLinTerrian:
                return R.string.TXT_MAP_Trail_Watch_Terrian;
            case MapOpenCycle:
                return R.string.TXT_MAP_Open_Cycle;
            case MapMapQuest:
                return R.string.TXT_MAP_Mapbox_Street;
            default:
                return R.string.TXT_MAP_Trail_Watch;

        }
    }

    public void setMapLineWidthConfig(int mode) {
        // Expects a LineWidth code and is saved the same way as setMapConfig.
        lineWidth = mode;
        App.me.setMapConfig(this);
    }

    public int getCurMapLineWidthMode() {
        return App.me.getMapConfig().lineWidth;
    }

    public int getCurLineWidthLabel() {
        int curMode = App.me.getMapConfig().lineWidth;
        // Code 0 is thin and 2 is thick. Code 1 and any other value read as normal.
        switch (curMode) {
            case 0:
                return R.string.TXT_SETTING_Line_Width_Thin;
            case 2:
                return R.string.TXT_SETTING_Line_Width_Thick;
            default:
                return R.string.TXT_SETTING_Line_Width_Normal;

        }
    }

    public void setMapLineGapConfig(int mode) {
        // Gap codes follow the same 0, 1, 2 scheme, so the constructor's default of 1 shows as
        // normal.
        lineGap = mode;
        App.me.setMapConfig(this);
    }

    public int getCurMapLineGapMode() {
        return App.me.getMapConfig().lineGap;
    }

    public int getCurLineGapLabel() {
        int curMode = App.me.getMapConfig().lineGap;
        // Code 0 is small and 2 is large. Anything else shows as normal.
        switch (curMode) {
            case 0:
                return R.string.TXT_SETTING_Line_Gap_Small;
            case 2:
                return R.string.TXT_SETTING_Line_Gap_Large;
            default:
                return R.string.TXT_SETTING_Line_Gap_Normal;

        }
    }
}
