package com.ralnoro.mkt.mobile.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class used to model application level campaign events. Application events are client side
 * triggers that occur when an application session is being utilized.
 */
public class SASCollectorEvent {

    /**
     * the event value to be included.
     */
    private String eventKey;

    /**
     * Any custom attributes to be added to data flow record.
     */
    private Map<String, String> attributes;

    /**
     * A list of item objects for E-Commerce integration.
     */
    private List<Map<String, String>> cartItems;

    /**
     * Constructor.
     *
     * @param event       the event value to be included.
     * @param attributes Any custom attributes to be added to data flow record.
     *
     */
    public SASCollectorEvent(String event, Map<String, String> attributes) {
        eventKey = event;
        // The caller's map is kept without copying. Later calls to addAttribute write into that
        // same map.
        this.attributes = attributes;
        cartItems = new ArrayList<>();
    }

    /**
     * Alternate constructor.
     *
     * @param event       the event value to be included.
     */
    public SASCollectorEvent(String event) {
        eventKey = event;
        attributes = null;
        cartItems = new ArrayList<>();
    }

    /**
     * Alternate constructor.
     */
    public SASCollectorEvent() {
        eventKey = null;
        attributes = null;
        cartItems = new ArrayList<>();
    }

    /**
     * Adds a custom attribute.
     * @param key the key.
     * @param value the attr value.
     */
    public void addAttribute(String key, String value){
        // Two constructors leave attributes null, so the map is created on the first add.
        if(attributes == null){
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    /**
     * Adds a cart item entry. Each line item represents an item that has been added to a shopping cart
     * or selected for purchase within the mobile app.
     *
     * @param cartItem the cart item.
     * @return the id value of the entry.
     */
    public int addCartItem(Map<String, String> cartItem){
        cartItems.add(cartItem);
        // The returned id is the item's index at the time it was added. Removing an earlier item
        // shifts later ids: add A as 0 and B as 1, remove 0, and B becomes 0 while remove(1) does
        // nothing.
        return cartItems.size() - 1;
    }

    /**
     * Removes all entries in the cart item list.
     */
    public void clearCartItems(){
        cartItems.clear();
    }

    /**
     * Returns the attributes set for the event.
     * @return the attributes set for the event.
     */
    public Map<String, String> getAttributes(){
        // This returns the live map, which may be null.
        return attributes;
    }

    /**
     * Returns cart items.
     *
     * @return a List of maps containing cart item data.
     */
    public List<Map<String, String>> getCartItems(){
        return cartItems;
    }

    /**
     * Returns the event value.
     * @return A string representing the event.
     */
    public String getEventKey(){
        return eventKey;
    }

    /**
     * Removes a cart item associated with the ID, if the ID is in range.
     * @param id id of the cart item to be removed.
     */
    public void removeCartItems(int id){
        // Ids outside the current range are ignored without any error.
        if ( (id >= 0) && (id < cartItems.size()) ){
            cartItems.remove(id);
        }
    }

    /**
     * Sets the custom attributes to be added to the data flow; the map is copied.
     * @param attributes Custom attributes to be added to the dataflow.
     */
    public void setAttributes(HashMap<String, String> attributes){
        // Unlike the constructor, this copies the map. A null argument throws from the HashMap
        // constructor.
        this.attributes = new HashMap<>(attributes);
    }


    /**
     * Sets the event key to be added to the data flow.
     * @param eventkey Custom event key to be added to the dataflow.
     */
    public void setEventKey(String eventkey){
        this.eventKey = eventkey;
    }


    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(eventKey).append(" ");
        sb.append(attributes).append(" ");
        sb.append(cartItems);
        return sb.toString();
    }



}
