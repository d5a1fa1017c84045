package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.ArrayList;

/**
 * The events of one POST to the tag server, sent as a JSON array.
 */
public class EventList extends ArrayList<MobileEvent> {
}
