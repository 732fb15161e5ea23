/*
 * Prints two sample map configurations as JSON, one with schema wms and one with schema tile. Both
 * use the code, name, isDefault and schema keys that GismapManagerService reads into its columns.
 */
package com.valdarex.tempo.gismap.base.utils;

import com.valdarex.tempo.utils.JSONUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class TagmapConfigUtils {
    public static void main(String[] args) {
        // Every value is a String, numbers and flags included, which matches the String casts the
        // service applies when it reads these keys.
        Map wms = new LinkedHashMap();
        wms.put("code", "geoserverTest");
        wms.put("name", "WMS地图测试");
        wms.put("isDefault", "true");
        wms.put("url", "http://localhost:18080/geoserver/cite/wms");
        wms.put("schema", "wms");
        wms.put("center", "39.92578,116.29028");
        wms.put("zoom", "18");
        wms.put("minZoom", "1");
        wms.put("maxZoom", "18");
        wms.put("crs", "EPSG4326");
        wms.put("layers", "cite:北京地图组");
        wms.put("transparent", "true");
        wms.put("format", "image/png");

        Map tile = new LinkedHashMap();
        tile.put("code", "geoserverTest1");
        tile.put("name", "瓦片地图测试");
        tile.put("isDefault", "false");
        // The {z}, {x} and {y} placeholders are left unfilled in this url.
        tile.put("url", "/tempo/gisdata/default/china/{z}/{x}/{y}.png");
        tile.put("schema", "tile");
        tile.put("center", "34.234512,108.918457");
        tile.put("zoom", "3");
        tile.put("minZoom", "1");
        tile.put("maxZoom", "6");
        tile.put("attribution", "Map");

        System.out.println(JSONUtils.object2String(wms));
        System.out.println(JSONUtils.object2String(tile));
    }
}
