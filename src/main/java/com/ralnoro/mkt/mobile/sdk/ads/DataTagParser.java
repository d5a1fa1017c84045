/*
 * Pulls the data-* attributes out of each <data ...> tag in an HTML string with two regular
 * expressions, returning one DataTag per tag in document order, even for a tag that yields no
 * attributes. Keys keep their prefix, so data-creativeid="42" is stored as data-creativeid mapped
 * to 42.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataTagParser {
    
    class DataTag {
        Map<String, String> attributes;
    }
    
    private final Pattern tagPattern = Pattern.compile("<data ([^>]+)>");
    /**
     * Values must be in double quotes and contain no whitespace; data-x="a b" and data-x=1 are not
     * matched.
     */
    private final Pattern attributePattern = Pattern.compile("data-([^=]+)=\"\\S+\"");
    
    private String unquote(String s) {
        if(s == null) {
            return s;
        }
        if(s.length() < 2) {
            return s;
        }
        
        if(s.indexOf('"') == 0 && s.lastIndexOf('"') == s.length()-1) {
            return s.substring(1, s.length()-1);
        }
        return s;
    }
    
    public List<DataTag> parse(String html) {
        
        List<DataTag> tags = new ArrayList<DataTag>();
        
        Matcher tagMatcher = tagPattern.matcher(html);
        while(tagMatcher.find()) {
            DataTag dt = new DataTag();
            dt.attributes = new HashMap<>();
            
            tags.add(dt);
            
            String tagHTML = tagMatcher.group();
            Matcher attributeMatcher = attributePattern.matcher(tagHTML);
            while(attributeMatcher.find()) {
                String attr = attributeMatcher.group();
                // Splitting the whole match on '=' gives more than two parts when the value itself
                // contains '=', and such an attribute is dropped.
                String[] parts = attr.split("=");
                if(parts != null && parts.length == 2) {
                    dt.attributes.put(parts[0], unquote(parts[1]));
                }
            }
        }
        
        return tags;
        
    }
}
