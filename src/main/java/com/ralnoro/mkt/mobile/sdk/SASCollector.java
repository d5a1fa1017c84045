package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;

import java.util.List;
import java.util.Map;

/**
 * SASCollector is the entry point to interact with the mobile SDK.
 */
public class SASCollector {

    /**
     * Tag used for logging entries.
     */
    protected static final String TAG = "SASCollector";

    /**
     * Static instance.
     */
    private static SASCollector instance = null;

    /**
     * Package-private constructor; use getInstance().
     */
    SASCollector() {
    }

    /**
     * Returns stubbed client for use before initialization is performed.
     * This method never returns null.
     * @return The SASCollector singleton.
     */
    public static SASCollector getInstance() {
        // The instance is created lazily on first use, so this method never returns null.
        if (instance == null) {
            // The stored object is an InternalSingleton, which is what makes the casts to
            // InternalSingleton elsewhere hold.
            instance = new InternalSingleton() {
                // empty impl.
            };
        }
        // Every later call returns the same object. Nothing here replaces or clears it.
        return instance;
    }

    /**
     * Identity type for customer_id when calling identity().
     */
    public static final String IDENTITY_TYPE_CUSTOMER_ID = "customer_id";

    /**
     * Identity type for email_id when calling identity().
     */
    public static final String IDENTITY_TYPE_EMAIL = "email_id";

    /**
     * Identity type for login_id when calling identity().
     */
    public static final String IDENTITY_TYPE_LOGIN = "login_id";

    /**
     * Returns true if the engine has been initialized for use.
     * @return A boolean indicating if initialization has been completed.
     */
    public boolean isInitialized(){
        // This base class reports false. An instance that does not override it never appears
        // initialized.
        return false;
    }

    /**
     * Invoked by Application subclass to perform initialization for engine.
     * @param app The Application instance of the app.
     */
    public void initialize(Context app){

    }

    /**
     * Invoked by Application subclass when the device configuration changes.
     * @param configuration The new configuration.
     */
    public void onConfigurationChanged(Configuration configuration){
    }

    /**
     * Shuts down the collector service.
     */
    public void shutdown() {}

    /**
     * Shuts down the collector service and detaches identity.
     * @param callback The callback to be invoked when detach completes.
     */
    public void shutdownAndDetachIdentity(DetachIdentityCallback callback) {}

    /**
     * Notifies collector library that an app event has occurred. This call will populate
     * commons data and send it to your SAS dataflow definition specified by the tag server
     * call.
     *
     * @param eventKey The event key.
     * @param attributes Any custom event attributes to be added to data flow record.
     *
     */
    public void addAppEvent(String eventKey, Map<String, String> attributes){
    }

    /**
     * Notifies the SAS Collector that several custom events have occurred.
     * @param events The set of events to transmit.
     */
    public void addAppEvents(List<SASCollectorEvent> events){
    }

    /**
     * Adds an app event. See other addAppEvent method for more details.
     *
     * @param event Event to add.
     */
    public void addAppEvent(SASCollectorEvent event){
    }

    /**
     * Sets the identity of the user for the device.
     *
     * @param typeName A unique identifier type that indexes the users information.
     *                 Common values include login_id, email_id, and customer_id.
     *
     * @param customerID  The assigned value for the customer.
     *
     * @param callback An optional method that will be called when identity is established.
     *
     */
    public void identity(String typeName, String customerID, IdentityCallback callback){
    }

    /**
     * Identity declaration without a callback.
     *
     * @param typeName A unique identifier type that indexes the users information.
     *                 Common values include login_id, email_id, and customer_id.
     * @param customerID  The assigned value for the customer.
     */
    public void identityWithType(String typeName, String customerID){
    }

    /**
     * Used to reset the local device id.
     */
    public void resetDeviceID(){
    }

    /**
     * Detaches identity from SASCollector and removes local data caches.
     * @deprecated
     */
    @Deprecated
    public void detachIdentity(){
        // The deprecated form passes a null callback. Any override of the one-argument form must
        // accept null.
        detachIdentity(null);
    }

    /**
     * Detaches identity from SASCollector and removes local data caches.
     * @param callback The callback to be invoked when detach completes.
     */
    public void detachIdentity(DetachIdentityCallback callback){
    }

    /**
     * Marks the start of a page for use by the web sessions portion of the API.
     *
     * @param pageName Any page name that makes sense for your analysis standards.
     */
    public void newPage(String pageName){
    }

    /**
     * Returns the device ID in use for the session.
     * @return null or the device ID assigned to this unique device.
     */
    public String getDeviceID(){
        // The base class returns null. Callers must handle a missing device ID.
        return null;
    }

    /**
     * Returns the session binding parameter used to bind a standard web session
     * to an application session.
     * @return The value to use for a SBP.
     */
    public String getSessionBindingParameter(){
        // The base class returns null. Callers must not assume a binding parameter exists.
        return null;
    }

    /**
     * Returns the tag server in use.
     * @return The URL to use for tagging web session events.
     */
    public String getTagServer(){
        // The base class returns null, not a default server.
        return null;
    }

    /**
     * Returns URL decorated with the device id and expected SASCollector tag server value.
     * @param url The URL to be decorated.
     * @return The new URL with the SAS device ID attached.
     */
    public String getDecoratedWebSessionURL(String url){
        // The base class returns null, not the input URL. Callers that use the result directly get
        // null.
        return null;
    }

    /**
     * Returns the application id.
     * @return The app id assigned to your app.
     */
    public String getApplicationID(){
        // The base class returns null. Callers must handle a missing app id.
        return null;
    }

    /**
     * Returns the tenant id for the tenant that collects the data.
     * @return The current tenant ID that has been assigned.
     */
    public String getTenantID(){
        // The base class returns null. Callers must handle a missing tenant id.
        return null;
    }

    /**
     * Sets the application version. Use this call when you wish to override the
     * version captured by the Collector library.
     * @param applicationVersion The version of the application as defined by your mobile app developers.
     */
    public void setApplicationVersion(String applicationVersion){
    }

    /**
     * If set, returns the application version.
     * @return The optional application version.
     */
    public String getApplicationVersion(){
        // The base class returns null. buildDeviceInfo stores this value as mobile_app_version, so
        // that entry can be null.
        return null;
    }

    /**
     * Starts monitoring the device location.
     */
    public void  startMonitoringLocation(){

    }


    /**
     * Disables location listeners and removes monitored geo-fences.
     */
    public void  disableLocationMonitoring(){

    }

    /**
     * Callback used when events have been sent to SAS server.
     */
    public interface EventCallback{
        /**
         * Invoked when an event has been delivered to SAS server.
         *
         * @param event  The event that was delivered.
         */
        void eventDelivered(String event);
    }

    /**
     * Implement this to be notified when a beacon and or geofence has been discovered. Your
     * handler will be notified of beacons that are discovered as well as entries and exits to
     * registered geofences.
     */
    public interface GeofenceCallback {

        /**
         * Invoked when a beacon has been discovered.
         * @param uuid the uuid of the discovered beacon.
         * @param major the major value of the discovered beacon.
         * @param minor the minor value of the discovered beacon.
         */
        void beaconDiscovered(String uuid, short major, short minor);

        /**
         * Invoked when a geofence has been entered.
         * @param region the geofence entered.
         */
        void geofenceEntered(String region);

        /**
         * Invoked when a geofence has been left.
         * @param region the geofence exited.
         */
        void geofenceExited(String region);

    }


    /**
     * Sets the event callback if one is desired.
     * @param callback An EventCallback.
     */
    public void setEventCallback(EventCallback callback){

    }

    /**
     * Sets the geofence callback if one is desired.
     * @param geofenceCallback A GeofenceCallback.
     */
    public void setGeofenceCallback(GeofenceCallback geofenceCallback){

    }

    /**
     * Sets the static icon used by the default display mobile message manager.
     * @param iconID The small icon resource id used by the display manager to decorate notification bars.
     */
    public void setMobileMessagingIcon(int iconID){
    }

    /**
     * Sets the static icon color used by the default display mobile message manager.
     * @param colorResID The color used by the display manager to colorize notification icons.
     */
    public void setMobileMessagingIconColor(int colorResID){

    }

    /**
     * Sets the notification channel id used for push notifications.
     * @param colorResID The notification channel id.
     */
    public void setPushNotificationChannelId(String colorResID){

    }

    /**
     * Method used to register a device with respect to Mobile Messaging.
     * @param data Data used to identify the device to Mobile Messaging.
     */
    public void registerForMobileMessages(String data){
    }

    /**
     * Sets the Mobile Messaging Delegate used to process mobile message data
     * sent from push notifications.
     *
     * @param delegate the delegate used to process messages.
     */
    public void setMobileMessagingDelegate2(SASMobileMessagingDelegate2 delegate){

    }

    /**
     * Returns an instance of the Mobile Messaging Delegate used to process mobile message data
     * sent from push notifications.
     *
     * @return the delegate instance used to process messages.
     */
    public SASMobileMessagingDelegate2 getMobileMessagingDelegate2(){
        // The base class returns null. Callers must treat a missing delegate as a normal case.
        return null;
    }

    /**
     * Tag server setter. If you need to override the default tag server this sets the
     * tag server (initial domain) to use when performing functions.
     * @param tagServer The URL to use when starting up library.
     */
    public void setTagServer(String tagServer){
    }

    /**
     * Sets the tenant ID.
     * @param tenantID The tenant ID.
     */
    public void setTenantID(String tenantID){
    }

    /**
     * App ID setter. Use this to override the app id being used by the library.
     * @param applicationID The Application ID.
     */
    public void setApplicationID(String applicationID){
    }

    /**
     * Message processor. Use this to submit data packets to the collector for processing.
     * The collector will inspect the packet and determine if it needs processing.
     *
     * @param intentBundle The bundle of data to process.
     * @return true If the message was handled by engine.
     */
    public boolean handleMobileMessage(Bundle intentBundle){
        // The base class returns false, so the bundle is reported as not handled.
        return false;
    }

    /**
     * Message processor. Use this to submit data packets to the collector for processing.
     * The collector will inspect the packet and determine if it needs processing.
     *
     * @param listData The key/value map of data to process.
     * @return true If the message was handled by engine.
     */
    public boolean handleMobileMessage(Map<String, String> listData){
        // The base class returns false, so the map is reported as not handled.
        return false;
    }

    /**
     * Implement the interface and pass to the detach call so you are notified of completion.
     */
    public interface DetachIdentityCallback {

        /**
         * Invoked on completion of detach.
         * @param success True if successful.
         */
        void onComplete(boolean success);

    }

    /**
     * Implement the interface and pass to the identity call so you are notified of completion.
     *
     */
    public interface IdentityCallback {

        /**
         * Invoked once identity has been completely attached.
         *
         * @param success True if identity was established successfully.
         *
         */
        void onComplete(boolean success);

    }

}
