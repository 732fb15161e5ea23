/*
 * Keeps two in-memory icon caches keyed by code. One holds built-in SVG icons read from classpath
 * files, and the other holds uploaded icons read through the map service. Both are filled after
 * bean construction and rebuilt by reload. Each load builds a fresh map and then swaps the static
 * reference, so readers never see a half-filled map. The static lookups read both caches, checking
 * built-in icons first.
 */
package com.valdarex.tempo.gismap.base.utils;

import com.valdarex.tempo.gismap.base.model.GismapIcon;
import com.valdarex.tempo.gismap.base.service.IGismapManagerService;
import com.valdarex.tempo.utils.IOUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * svg图标管理器，从classpath:META-INF/resources/shapes-svg/*.svg加载基础图标
 *
 */
@Service("svgIconScanner")
public class SvgIconScanner {
    private final static Logger logger = Logger.getLogger(SvgIconScanner.class);
    /**
     * The caches are static so the static lookup methods can reach them, and LinkedHashMap keeps
     * the order in which icons were put in.
     */
    private static Map<String, GismapIcon> defaultIcons = new LinkedHashMap<String, GismapIcon>();
    private static Map<String, GismapIcon> uploadIcons = new LinkedHashMap<String, GismapIcon>();

    public SvgIconScanner() {

    }


    public static SvgIconScanner getInstance() {
        return (SvgIconScanner) MupBeanUtils.getBean("svgIconScanner");
    }

    @Autowired
    private IGismapManagerService gismapManagerService;

    /**
     * 被修改后重新加载。
     */
    public void reload() {
        initDefaltIcons();
        initUploadIcons();
    }

    @PostConstruct
    private void initDefaltIcons() {
        Map<String, GismapIcon> iconMap = new LinkedHashMap<String, GismapIcon>();
        try {
            ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            Resource[] resources = resolver.getResources("classpath:META-INF/resources/shapes-svg/*.svg");
            for (int i = 0; i < resources.length; i++) {
                Resource resource = resources[i];
                String content = IOUtils.readStream(resource.getInputStream());
                GismapIcon icon = createSvgIcon(resource.getFilename(), content);
                if (icon != null) {
                    iconMap.put(icon.getCode(), icon);
                }
            }
            defaultIcons = iconMap;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将上传的图片初始化到缓存列表
     */
    @PostConstruct
    public void initUploadIcons() {
        Map<String, GismapIcon> iconMap = new LinkedHashMap<String, GismapIcon>();
        List<GismapIcon> icons = gismapManagerService.listGismapIcons();
        for (int i = 0; i < icons.size(); i++) {
            GismapIcon icon = icons.get(i);
            // An icon with a repeated code overwrites the earlier value but keeps the earlier
            // entry's position in the map.
            iconMap.put(icon.getCode(), icon);
        }
        uploadIcons = iconMap;
    }

    /**
     * The body after "infos:" is captured up to the first >, so the embedded JSON cannot contain
     * >, and spaces before --> end up in the capture.
     */
    private static Pattern iconInfoPattern = Pattern.compile(".*<!--\\s*infos:([^>]*)\\s*-->.*");

    /**
     * Only the first row holding an infos comment is removed. Every other row, including any later
     * infos comments, is rejoined into the content with a newline after each row. For example, the
     * rows svg-open, infos comment and svg-close give that comment's JSON as config and the two
     * svg rows as content.
     */
    public GismapIcon createSvgIcon(String name, String content) {
        String newContent = "";
        String configText = null;
        String[] rows = content.split("\n");
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i];
            if (configText == null) {
                Matcher matcher = iconInfoPattern.matcher(row);
                if (matcher.find()) {
                    configText = matcher.group(1);
                } else {
                    newContent += row + "\n";
                }
            } else {
                newContent += row + "\n";
            }
        }
        if (configText != null) {
            String json = configText;
            GismapIcon bean = (GismapIcon) JSONUtils.json2JavaBean(json, GismapIcon.class);
            bean.setContent(newContent);
            return bean;
        } else {
            logger.error(String.format("图标%s未加载，有可能没有关键信息", name));
            return null;
        }
    }


    /**
     * 获取list，用于展示图标列表 ，没有内容，只有关键信息
     */
    public static List<GismapIcon> listIconForOption() {
        List<GismapIcon> lastList = new ArrayList<GismapIcon>();
        for (GismapIcon icon : defaultIcons.values()) {
            lastList.add(new GismapIcon(icon.getName(), icon.getCode(), icon.getCategory(),
                    icon.getType()));
        }
        for (GismapIcon icon : uploadIcons.values()) {
            lastList.add(new GismapIcon(icon.getName(), icon.getCode(), icon.getCategory(),
                    icon.getType()));
        }
        return lastList;
    }

    public static GismapIcon getIcon(String code) {
        // A built-in icon shadows an uploaded icon with the same code, and null is returned when
        // neither cache has the code.
        GismapIcon icon = defaultIcons.get(code);
        if (icon == null) {
            icon = uploadIcons.get(code);
        }
        return icon;
    }


}
