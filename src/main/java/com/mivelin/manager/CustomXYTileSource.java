/*
 * osmdroid tile source whose URLs follow the pattern base URL + zoom/x/y. Each URL ends with the
 * separately stored ext rather than the filename ending handed to XYTileSource.
 */
package com.mivelin.manager;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

class CustomXYTileSource extends XYTileSource {

    String ext, imageFileNameEnding;

    public CustomXYTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSigeInPixels, String aImageFilenameEnding, String aExt,
                              String[] pBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSigeInPixels, aImageFilenameEnding, pBaseUrl);
        ext = aExt;
        imageFileNameEnding = aImageFilenameEnding;
    }

    @Override
    public String getTileURLString(final long pMapTileIndex) {
        // E.g. zoom 12, x 3400, y 1800 and ext ".png" give getBaseUrl() + "12/3400/1800.png".
        return getBaseUrl()
                + MapTileIndex.getZoom(pMapTileIndex)
                + "/" + MapTileIndex.getX(pMapTileIndex) + "/"
                + MapTileIndex.getY(pMapTileIndex) + ext;
    }


}
