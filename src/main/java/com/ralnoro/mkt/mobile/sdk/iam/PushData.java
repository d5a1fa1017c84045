package com.ralnoro.mkt.mobile.sdk.iam;

/**
 * A mobile message as the push payload's "MobileMessage" JSON carries it: which template shows it,
 * its content and its actions, and the ids its events report.
 */
public class PushData {
    public String template;
    public String creativeId;
    public String taskId;
    public String eventId;
    public String dismissEvent;
    public boolean constrainWidths;
    public Content content;
    public Action[] actions;

    public static class Content {
        public String graphic;
        public String title;
        public String body;
        public MsgFont titleFont;
        public MsgFont bodyFont;
        public MsgColor background;
        public MsgColor graphicBorder;
    }

    public static class MsgFont {
        public String color;
        public String style;
        public int size;
    }

    public static class MsgColor {
        public String color;
        public String borderColor;
        public boolean border;
    }

    public static class Action {
        public String label;
        public String link;
        public String event;
        public MsgFont font;
        public MsgColor background;
        public int cornerRadius;
    }
}
