/*
 * Wraps the app's REST calls in one client built on Ion and Gson. Each public method formats a
 * path template into a URL, attaches the OAuth token from the UserManager and passes the parsed
 * result, or the error, to a FutureCallback. The constructor configures the Gson used by the
 * shared default Ion instance and subscribes to two local broadcasts that register printers with,
 * or remove them from, a device-registry service. Printer sync joins that registry's list with a
 * reflector service's live printer map by serial number and pushes the merged map into
 * PrinterManager. Layout calls create, patch and poll slicing of print layouts, and image uploads
 * run as a chain: a prepare request, an S3 form post, then a finalize request.
 */
package com.quadanor.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.EditImageHolder;
import com.quadanor.api.model.Event;
import com.quadanor.api.model.Folder;
import com.quadanor.api.model.ImageHolder;
import com.quadanor.api.model.Layout;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.SearchFutureCallback;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.api.model.ThingFile;
import com.quadanor.api.model.User;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.DeviceRegPrinter;
import com.quadanor.api.printing.model.LayoutSliceStatus;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.ReflectorPrinter;
import com.renvetia.receiver.LogoutReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one Context and one UserManager for its lifetime. Every request reads the OAuth token from
 * the UserManager when the request is built, not when the client is constructed, so a refreshed
 * token is used from the next call on without rebuilding the client.
 */
public class RenvetiaClient {
    /**
     * Used as the tag in every log line and as the group key handed to Ion's cancelAll in
     * cancelApiCalls.
     */
    static final String TAG = RenvetiaClient.class.getSimpleName();

    //API paths
    private static final String NEWEST_THINGS_PATH = "/newest";
    /**
     * Fixed paths like this one are appended to the API base URL unchanged. The templated ones
     * below are filled with String.format, and each placeholder type must match the argument type
     * passed by its caller.
     */
    private static final String POPULAR_THINGS_PATH = "/popular";
    private static final String MY_FAVORITE_THINGS_PATH = "/users/me/likes";
    private static final String MY_THINGS_HISTORY_PATH = "/users/me/downloads";
    private static final String MY_EVENTS_PATH = "/events";
    private static final String FEATURED_THINGS_PATH = "/featured";
    private static final String FOLDERS_PATH = "/folders/";
    /**
     * %1$s takes the username positionally, so a username of "alice" gives /users/alice/likes. The
     * same username-template style is used by the copies, things, downloads, cover, avatar,
     * profile and single-user paths.
     */
    private static final String USER_LIKES_PATH = "/users/%1$s/likes";
    private static final String USER_COPIES_PATH = "/users/%1$s/copies";
    private static final String USER_THING_COPIES_PATH = "/users/%1$s/copies";
    private static final String USER_THINGS_PATH = "/users/%1$s/things";
    private static final String USER_DOWNLOADS_PATH = "/users/%1$s/downloads";
    /**
     * %s takes the folder id string as passed, with no encoding applied, so the id must already be
     * valid inside a URL path.
     */
    private static final String THINGS_BY_FOLDER_PATH = "/folders/%s/things";
    /**
     * %d takes the collection id and %s takes the thing id. The add and remove methods pass the
     * thing id as a long, which %s renders in decimal, so collection 3 and thing 12 give
     * /collections/3/thing/12.
     */
    private static final String COLLECT_THING_PATH = "/collections/%d/thing/%s";
    private static final String COLLECTION_PATH = "/collections/";
    /**
     * %d requires an integral argument such as the long collection id; passing a String here would
     * make String.format throw IllegalFormatConversionException.
     */
    private static final String THINGS_BY_COLLECTION_PATH = "/collections/%d/things";
    private static final String COLLECT_THING_COPY_PATH = "/collections/%d/copy/%s";
    private static final String THING_PATH = "/things/";
    /**
     * Only the %d placeholder is filled, from thing.getId() in getFilesForThing.
     */
    private static final String THING_FILES_PATH = "/things/%d/files";
    private static final String THING_COPIES_PATH = "/copies";
    private static final String THING_COPY_PATH = "/copies/";
    /**
     * The same path serves like (POST with a body) and unlike (DELETE), and the copy variant below
     * swaps things for copies.
     */
    private static final String LIKE_THING_PATH = "/things/%s/likes";
    private static final String LIKE_THING_COPY_PATH = "/copies/%s/likes";
    private static final String FOLLOW_USER_PATH = "/users/%s/followers";
    /**
     * Serves two roles: getCopiesByThing lists a thing's copies with GET, and uploadMadeOne uses
     * it as the image-upload endpoint that prepareImageUpload posts to.
     */
    private static final String MADE_ONE_THING_PATH = "/things/%d/copies";
    private static final String UPLOAD_THING_COPY_IMAGE = "/copies/%d/images";
    private static final String UPLOAD_USER_COVER = "/users/%1$s/coverimage";
    private static final String UPLOAD_USER_AVATAR = "/users/%1$s/avatarimage";
    /**
     * Same value as THING_FILES_PATH; uploadThingImage uses it as the prepare endpoint for a plain
     * thing's image.
     */
    private static final String UPLOAD_THING_IMAGE = "/things/%d/files";
    private static final String REFLECTOR_PRINTERS = "/printers";
    /**
     * %s is the printer serial; deletePrinterFromReflector posts a command object to it.
     */
    private static final String REFLECTOR_PRINTER_COMMAND = "/printers/%s/commands";
    /**
     * The trailing slash is part of the PATCH target used by profileUpdate.
     */
    private static final String PROFILE_UPDATE = "/users/%1$s/";
    /**
     * The caller encodes the query with Uri.encode before substitution, so a query of "gear box"
     * arrives as gear%20box.
     */
    private static final String SEARCH_PATH = "/search/%1$s/";
    private static final String SEARCH_LIBRARY_PATH = "/search/%1$s/library";
    /**
     * The template already carries a query string, and getCollectionsByUser adds page and per_page
     * on top of it through Ion's addQuery.
     */
    private static final String USER_COLLECTIONS_PATH = "/users/%1$s/collections?image_size=preview";
    private static final String THING_IMAGE_PATH = "/things/%d/images";
    private static final String THING_COPY_IMAGE_PATH = "/copies/%d/images";
    private static final String USER_PATH = "/users/%1$s";
    private static final String THING_LAYOUTS_PATH = "/things/%d/layouts";
    /**
     * The printer filter is the printer's machine id from getMachineRenvetiaId, not its serial.
     */
    private static final String THING_LAYOUTS_BY_PRINTER_PATH = "/things/%d/layouts?printer=%d";
    /**
     * Layout, slice and layout-files paths all take the layout id through %d, so the id must be an
     * integral type.
     */
    private static final String LAYOUT_PATH = "/layouts/%d";
    private static final String FILES_LAYOUT_PATH = "/files/%d/layout";
    /**
     * The slice path serves three verbs: POST starts slicing, GET reports its status and DELETE
     * cancels it.
     */
    private static final String LAYOUT_SLICE_PATH = "/layouts/%d/slice";
    private static final String LAYOUT_FILES_PATH = "/layouts/%d/files";
    /**
     * Positional: %1$d is the thing or copy id and %2$d is the image id, so thing 5 and image 9
     * give /things/5/images/9.
     */
    private static final String THING_IMAGE_EDIT_PATH = "/things/%1$d/images/%2$d";
    private static final String THING_COPY_IMAGE_EDIT_PATH = "/copies/%1$d/images/%2$d";
    /**
     * The first %s is the printer serial and the second is the user id, matching the argument
     * order in registerDevice and deletePrinterFromDeviceReg.
     */
    private static final String DEVICE_REG_PATH = "/devices/%s/users/%s";
    /**
     * %s is the user id from getUser().getId(), not the username; this lists every registry entry
     * of that user.
     */
    private static final String DEVICE_CHECK_REG_PATH = "/users/%s/devices";

    /**
     * Print settings used by createLayoutForFile. Infill is a percent that patchLayout turns into
     * a fraction, so 10 is sent as 0.1.
     */
    private static final int DEFAULT_INFILL = 10;
    /**
     * Number of shells sent as numberOfShells.
     */
    private static final int DEFAULT_SHELLS = 2;
    /**
     * Sent unchanged as extruderTemp0.
     */
    private static final int DEFAULT_TEMP = 215;
    /**
     * Sent unchanged as layerHeight.
     */
    private static final float DEFAULT_LAYERHEIGHT = 0.15f;


    /**
     * Used for every Ion request, for LocalBroadcastManager, for sign-out and for the toasts shown
     * after like and unlike.
     */
    private Context mContext;
    /**
     * Supplies the token, username, user, default collection id and the local collection and user
     * caches. Several methods dereference it without a null check, so it must be set for those
     * calls.
     */
    private UserManager mUserManager;

    /**
     * Written by likeThing and dislikeThing just before building the toast text. Because it is a
     * field shared by every call, it only holds the name from the most recent like or unlike
     * response.
     */
    private String thingName;


    //broadcast receiver registering/unregistering devices
    private BroadcastReceiver deviceRegistrationBroadcastReceiver;
    /**
     * Both receivers are created and registered in the constructor and stay registered with
     * LocalBroadcastManager for as long as this client exists.
     */
    private BroadcastReceiver deviceUnregisterBroadcastReceiver;


    private UsersBotsListQueryListener queryListener;

    /**
     * Callback carrying a count of bots queried successfully; setQueryListener stores the single
     * listener instance.
     */
    public interface UsersBotsListQueryListener{
        void botsQueried(int numSuccessful);
    }

    /**
     * Side effects reach beyond this object: it reconfigures the process-wide default Ion instance
     * and registers two broadcast receivers. Constructing a second client therefore registers a
     * second pair of receivers, and each broadcast then triggers one registry call per client.
     */
    public RenvetiaClient(Context context,
                             UserManager userManager
                             ) {
        mContext = context;
        mUserManager = userManager;

        // Builds the Gson that every response parsed through the default Ion instance will use,
        // including responses parsed for other code that shares that instance.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Event types arrive as integers and are mapped by ordinal, so 0 becomes the first
        // declared constant and 2 the third. The enum's declaration order must therefore match the
        // server's numbering.
        gsonBuilder.registerTypeAdapter(Event.Type.class, new JsonDeserializer<Event.Type>() {
            @Override
            public Event.Type deserialize(
                    JsonElement json,
                    Type typeOfT,
                    JsonDeserializationContext context) throws JsonParseException {
                // getAsInt throws for a non-numeric value, and an ordinal past the last constant
                // makes the array index throw ArrayIndexOutOfBoundsException; either way the whole
                // response parse fails.
                int ordinal = json.getAsInt();
                return Event.Type.values()[ordinal];
            }
        });

        // Registered for both the boxed and the primitive type so that model fields declared
        // either way get the lenient reading in booleanAsIntAdapter.
        gsonBuilder.registerTypeAdapter(Boolean.class, booleanAsIntAdapter);
        gsonBuilder.registerTypeAdapter(boolean.class, booleanAsIntAdapter);
        // Every date field must match this SimpleDateFormat pattern, for example a timestamp
        // followed by a zone such as GMT; a date in any other format makes Gson throw during
        // parsing.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        Gson gson = gsonBuilder.create();

        // getDefault returns the shared instance, so setGson replaces the serializer for every
        // request made through Ion.with on this context's default instance.
        Ion ion = Ion.getDefault(context);
        ion.configure().setGson(gson);

        //receiver that listens to when device registration should occur
        deviceRegistrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Extras are read by key, and a missing key yields null, which is passed on
                // unchanged to checkAndRegisterPrinterWithSerial.
                String serialNumber = intent.getStringExtra("serial_number");
                String printerName = intent.getStringExtra("printer_name");
                String printerType = intent.getStringExtra("printer_type");
                // Registration is asynchronous: this only starts the registry lookup, and the
                // receiver returns before any network result.
                RenvetiaClient.this.checkAndRegisterPrinterWithSerial(serialNumber, printerName, printerType);
            }

        };

        deviceUnregisterBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Only the serial is needed to find and delete the matching registry entries.
                String serialNumber = intent.getStringExtra("serial_number");
                RenvetiaClient.this.checkAndUnregisterPrinterWithSerial(serialNumber);
            }

        };

        //Listen on broadcast channel for device registration
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceRegistrationBroadcastReceiver,
                new IntentFilter("com.quadanor.api.usermanager.BROADCAST_DEVICE_REGISTER"));

        // The action strings must match what the sender broadcasts through LocalBroadcastManager;
        // these receivers only see in-process local broadcasts, never system-wide ones.
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceUnregisterBroadcastReceiver,
                new IntentFilter("com.quadanor.api.usermanager.BROADCAST_DEVICE_UNREGISTER"));
    }

    /**
     * Reads booleans leniently. true and false pass through; any nonzero integer is true, so 2
     * gives true and 0 gives false; strings go through Boolean.parseBoolean, so only a
     * case-insensitive "true" is true and "1" gives false; JSON null gives null.
     */
    private static final TypeAdapter<Boolean> booleanAsIntAdapter = new TypeAdapter<Boolean>() {
        // Always writes a real JSON boolean or null, never a number, so the lenient reading
        // applies only to incoming data.
        @Override public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }
        @Override public Boolean read(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            switch (peek) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // nextInt throws NumberFormatException for a value that is not an int, such as
                    // 1.5, which fails the parse of the whole response.
                    return in.nextInt() != 0;
                case STRING:
                    return Boolean.parseBoolean(in.nextString());
                default:
                    // Arrays or objects in a boolean slot end the parse here, even though the
                    // message names only two of the accepted tokens.
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
    };

    public void cancelApiCalls() {
        // Cancels the default Ion instance's requests that were grouped under TAG.
        Ion.getDefault(mContext).cancelAll(TAG);
    }

    private UserManager getUserManager() {
        return mUserManager;
    }

    /**
     * Replaces any previous listener; only one can be held at a time.
     */
    public void setQueryListener(UsersBotsListQueryListener queryListener){
        this.queryListener = queryListener;
    }

    /**
     * Two-stage sync. It fetches the user's registry entries, then the reflector's printer map,
     * and merges them by serial number into a map given to PrinterManager. On success
     * futureCallback gets Ok(true); on a failure in either request it gets the exception with
     * Ok(false).
     */
    public void checkRegisteredDevices(final FutureCallback<Ok> futureCallback){

        // Without a signed-in user there is no id for the URL, so the app is signed out and
        // futureCallback is never invoked.
        if(mUserManager == null || mUserManager.getUser() == null){
            LogoutReceiver.signOut(mContext);
            return;
        }


        // The registry list is keyed by the user's id, so the resulting URL ends in
        // /users/<id>/devices.
        String url = String.format("https://devicereg.vendor.example" + DEVICE_CHECK_REG_PATH, mUserManager.getUser().getId());

        // Fetched before any request, with the current username and token, and captured by the
        // nested callback that finally sets the remote printers.
        final PrinterManager printerManager = PrinterManager.getInstance(mContext,  mUserManager.getUsername(), mUserManager.getOAuthToken());
        //check on device reg
        Log.d(TAG, "Checking registered devices printers: " + url);

        // This request sends "Bearer " with a space, while the reflector request below sends
        // "Bearer:"; each header value is sent exactly as written.
        Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer " + mUserManager.getOAuthToken())
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, final JsonArray devRegPrintersArr) {

                        //fetch JSON array and convert
                        if (e != null) {
                            // A registry failure reports Ok(false) and skips the reflector request
                            // entirely, so PrinterManager is not updated on this path.
                            Log.e(TAG, "Getting registered devices -- error getting all printers: " + e);
                            futureCallback.onCompleted(e, new Ok(false));
                        } else if(devRegPrintersArr != null){

                            // The reflector request starts only after the registry list has
                            // arrived, because the merge below needs both responses.
                            Log.d(TAG, "Finished checking registered devices... Checking reflector now..." + devRegPrintersArr);
                            //load reflector now to see if the machine is even up
                            Ion.with(mContext)
                                    .load("https://reflector.vendor.example" + REFLECTOR_PRINTERS)
                                    .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                                    .addHeader("Content-Type", "application/json")
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {

                                        @Override
                                        public void onCompleted(Exception e, JsonObject jsonObj) {

                                            // Collects the printers that appear on both services;
                                            // it is filled in the merge loop.
                                            Map<String, Printer> reflectorMap = new HashMap<>();

                                            // Keyed by serial number. Registry entries are added
                                            // first, and reflector data then replaces the entry
                                            // for each serial that both services know.
                                            final HashMap<String, Printer> printersMap = new HashMap<>();


                                            // On a reflector error printersMap stays empty, and
                                            // the error is reported with Ok(false) before the
                                            // shared tail below runs.
                                            if (e != null) {
                                                Log.e(TAG, "ERROR LOADING REFLECTOR PRINTERS>" + e.getMessage());
                                                futureCallback.onCompleted(e, new Ok(false));
                                            } else if(jsonObj != null) {
                                                // "printers" is an object keyed by serial number,
                                                // not an array, which is why it is later read as a
                                                // map whose keys are serials.
                                                JsonElement printersJson = jsonObj.get("printers");


                                                // Each registry element has the shape {"device":
                                                // {...}}, as checkAndRegisterPrinterWithSerial also
                                                // reads it.
                                                for(JsonElement printer: devRegPrintersArr) {

                                                    if (printer != null) {
                                                        final HashMap<String, JsonObject> devRegObj = new Gson().fromJson(printer, new TypeToken<HashMap<String, JsonObject>>() {
                                                        }.getType());

                                                        // The device object carries the fields that
                                                        // DeviceRegPrinter turns into a Printer, plus
                                                        // iserial_no.
                                                        JsonObject deviceJson = devRegObj.get("device");

                                                        // Only devices that have both a type and a name
                                                        // become printers; entries missing either are
                                                        // skipped and never reach PrinterManager.
                                                        if (deviceJson.get("type") != null && deviceJson.get("name") != null) {
                                                            // The device object is parsed into a flat String
                                                            // map, so each of its fields must be a JSON
                                                            // primitive.
                                                            final HashMap<String, String> deviceMap = new Gson().fromJson(deviceJson, new TypeToken<HashMap<String, String>>() {
                                                            }.getType());

                                                            // iserial_no is the join key against the reflector
                                                            // map's keys.
                                                            String serialNumber = deviceMap.get("iserial_no");

                                                            DeviceRegPrinter deviceRegPrinter = new DeviceRegPrinter(deviceMap);
                                                            Printer printer1 = deviceRegPrinter.convertToPrinter();
                                                            printer1.setSerialNumber(serialNumber);
                                                            // A registry-only printer starts as on the registry
                                                            // and not on the reflector; the reflector loop
                                                            // replaces this entry when the same serial is live
                                                            // there.
                                                            printer1.setIsOnDeviceReg(true);
                                                            printer1.setIsOnReflector(false);

                                                            // A later registry element with the same serial
                                                            // replaces the earlier one, so the map holds at most
                                                            // one printer per serial.
                                                            printersMap.put(serialNumber, printer1);
                                                        }
                                                    }
                                                }




                                                // If the reflector response lacks "printers", the
                                                // map keeps only registry entries, all marked as not
                                                // on the reflector.
                                                if (printersJson != null) {
                                                    final HashMap<String, JsonObject> reflectorAllPrinters = new Gson().fromJson(printersJson, new TypeToken<HashMap<String, JsonObject>>() {
                                                    }.getType());


                                                    if (reflectorAllPrinters != null) {
                                                        for (Map.Entry<String, JsonObject> entry : reflectorAllPrinters.entrySet()) {
                                                            final String serialNumber = entry.getKey();

                                                            // Only serials already present from the registry are
                                                            // kept. A reflector printer that the registry does
                                                            // not list is deauthorized and deleted from both
                                                            // services rather than shown.
                                                            if (printersMap.containsKey(serialNumber)) {
                                                                // A separate Gson is built because
                                                                // PrinterResponse.Process needs
                                                                // ExtruderMassDeserializer, which the shared Gson
                                                                // lacks. It is rebuilt for every matching serial.
                                                                final GsonBuilder gsonBuilder = new GsonBuilder();
                                                                gsonBuilder.registerTypeAdapter(PrinterResponse.Process.class, new PrinterResponse.Process.ExtruderMassDeserializer());
                                                                final Gson gson = gsonBuilder.create();

                                                                ReflectorPrinter printer = gson.fromJson(reflectorAllPrinters.get(serialNumber), new TypeToken<ReflectorPrinter>() {}.getType());
                                                                // The registry Printer for this serial is replaced
                                                                // rather than merged; on the new instance only the
                                                                // serial and the reflector flag are set here, and
                                                                // everything else comes from convertToPrinter.
                                                                Printer printer1 = printer.convertToPrinter();
                                                                printer1.setSerialNumber(serialNumber);
                                                                printer1.setIsOnReflector(true);
                                                                // remove followed by put leaves the same final state
                                                                // as a single put: one entry per serial.
                                                                printersMap.remove(serialNumber);
                                                                printersMap.put(serialNumber, printer1);

                                                                reflectorMap.put(serialNumber, printer1);
                                                            } else {

                                                                //Unsubscribe from reflector as well as de-register from device reg
                                                                deletePrinterFromReflector(serialNumber, new FutureCallback<String>() {
                                                                    // Deletion runs in the background; whatever its
                                                                    // outcome, only a log line records it, and the sync
                                                                    // does not wait for it.
                                                                    @Override
                                                                    public void onCompleted(Exception e, String result) {
                                                                        Log.d(TAG, "Bot was not in device reg. So removed: " + serialNumber);

                                                                    }
                                                                });

                                                            }

                                                        }
                                                    }

                                                }
                                            }

                                            // Runs after every reflector response, including a
                                            // failed one. In that case printersMap is empty and
                                            // PrinterManager receives an empty remote set.
                                            Log.d(TAG, "All done. Setting remote printers in printer manager");
                                            printerManager.setRemotePrinters(printersMap);
                                            // The error branch above has already reported
                                            // Ok(false), so success is reported only when both
                                            // requests succeeded.
                                            if (e == null) {
                                                futureCallback.onCompleted(null, new Ok(true));
                                            }

                                        }
                                    });
                            }
                        }
                    });
    }

    /**
     * Registers the printer with device reg unless it is already registered for the current user.
     */
    public void checkAndRegisterPrinterWithSerial(final String iSerial, final String printerName, final String printerType) {

        // With no signed-in user it returns silently, and there is no callback through which the
        // caller could learn this.
        if (mUserManager.getUser() == null) return;

        // Uses the same per-user registry listing as checkRegisteredDevices.
        String url = String.format("https://devicereg.vendor.example" + DEVICE_CHECK_REG_PATH, mUserManager.getUser().getId());

        // The list is parsed as nested String maps, giving a list of {"device": {field: value}}
        // entries.
        Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer " + mUserManager.getOAuthToken())
                .as(new TypeToken<List<Map<String, Map<String, String>>>>() {})
                .withResponse()
                .setCallback(new ApiFutureCallback<List<Map<String, Map<String, String>>>>(mContext) {
                    @Override
                    public void onComplete(Exception e, List<Map<String, Map<String, String>>> printers, HeadersResponse result) {
                        // Errors are dropped, so a failed lookup simply skips registration until
                        // the next broadcast.
                        if (e != null) return;

                        Boolean alreadyExistsInDevReg = false;
                        for (Map<String, Map<String, String>> printer : printers) {
                            // Each entry is {"device":{..., "iserial_no"}}, as checkRegisteredDevices reads it.
                            String serialNumber = printer.get("device").get("iserial_no");
                            Log.i(TAG, "checkAndRegisterPrinterWithSerial CHECKING " + serialNumber);
                            // The match is exact and case-sensitive, and the loop stops at the
                            // first hit. For example, if the registry holds A1 and B2 and iSerial
                            // is C3, no entry matches and the device is registered.
                            if (serialNumber != null && serialNumber.equals(iSerial)) {
                                Log.i(TAG, "checkAndRegisterPrinterWithSerial REGISTERED" + serialNumber);
                                alreadyExistsInDevReg = true;
                                break;
                            }
                        }

                        if (!alreadyExistsInDevReg) {
                            // Registration happens only when no registry entry has this serial,
                            // which keeps repeated broadcasts for one printer from creating
                            // duplicate entries.
                            registerDevice(iSerial, printerName, printerType);
                        }
                    }
                });
    }

    /**
     * Lists the user's registry entries and deletes every entry whose serial equals iSerial. If
     * several entries share that serial, each triggers its own delete request.
     */
    public void checkAndUnregisterPrinterWithSerial(final String iSerial){

        // Same silent return as the register path when no user is signed in.
        if(mUserManager.getUser() == null) return;

        String url = String.format("https://devicereg.vendor.example" + DEVICE_CHECK_REG_PATH, mUserManager.getUser().getId());

        Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer " + mUserManager.getOAuthToken())
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
            @Override
            public void onCompleted(Exception e, final JsonArray result) {
                // Lookup errors are dropped without a log line or a callback.
                if (e != null) return;

                for(JsonElement printer: result) {
                    if (printer != null) {
                        final HashMap<String, JsonObject> devRegObj = new Gson().fromJson(printer, new TypeToken<HashMap<String, JsonObject>>() {
                        }.getType());

                        JsonObject deviceJson = devRegObj.get("device");

                        final HashMap<String, String> deviceMap = new Gson().fromJson(deviceJson, new TypeToken<HashMap<String, String>>(){}.getType());

                        // The comparison uses equals, so the match is exact and case-sensitive;
                        // entries without iserial_no are skipped.
                        String serialNumber = deviceMap.get("iserial_no");
                        if(serialNumber != null && serialNumber.equals(iSerial)){
                            Log.d(TAG, "Unregister this: " + iSerial);
                            //De-register from device reg
                            deletePrinterFromDeviceReg(iSerial, new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    Log.d(TAG, "Bot deleted from device reg");

                                }
                            });
                        }

                    }
                }
            }
        });
    }

    /**
     * Sends the printer name and type as a JSON body to the serial- and user-specific registry
     * path; with a body and no explicit method, Ion issues a POST. It reads getUser().getId()
     * directly, so a signed-in user is a precondition. checkAndRegisterPrinterWithSerial checks
     * that before calling.
     */
    public void registerDevice(final String iSerial, String printerName, String printerType){

        String url = String.format("https://devicereg.vendor.example" + DEVICE_REG_PATH, iSerial, mUserManager.getUser().getId());
        Log.d(TAG, "Logging: " + url);

        // The body is {"name": printerName, "type": printerType}; a null name or type is added as
        // a JSON null.
        JsonObject json = new JsonObject();
        json.addProperty("name", printerName);
        json.addProperty("type", printerType);

        Log.i(TAG, "checkAndRegisterPrinterWithSerial>" + url);
        Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer " + mUserManager.getOAuthToken())
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        // The outcome is only logged; callers get no result and cannot retry on
                        // failure.
                        if (e != null)
                        {
                            Log.e(TAG, "checkAndRegisterPrinterWithSerial>UNABLE TO REGISTER DEVICE>" + e);
                        } else {
                            Log.i(TAG, "checkAndRegisterPrinterWithSerial>SUCCESSFULLY LOGGED DEVICE " + iSerial);
                        }

                    }
                });
    }

    /**
     * Sends a deauthorize command for the current user to the printer's reflector command path
     * and, without waiting, deletes the registry entry too. futureCallback is handed to both
     * requests, so it is invoked once for each, in whatever order the responses arrive.
     */
    public void deletePrinterFromReflector(String printerSerial, final FutureCallback<String> futureCallback){

        JsonObject json = new JsonObject();
        JsonObject jsonParam = new JsonObject();
        // The body has the shape {"method":"deauthorize","params":{"username":<current
        // username>}}.
        json.addProperty("method", "deauthorize");
        jsonParam.addProperty("username", mUserManager.getUsername());
        json.add("params", jsonParam);
        Log.d(TAG, "json: " + json);

        // Unlike the other calls, this request's Authorization header is the bare token with no
        // Bearer prefix.
        Ion.with(mContext)
                .load("https://reflector.vendor.example" + String.format(REFLECTOR_PRINTER_COMMAND, printerSerial))
                .addHeader("Authorization", mUserManager.getOAuthToken())
                .setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null)
                        {
                            Log.d(TAG, "Error in deleting printer!");
                            e.printStackTrace();
                        }

                        // Called with both the error and the result, so on failure result may be
                        // null.
                        futureCallback.onCompleted(e, result);
                    }
                });

        // Started right after the reflector request is queued, not after it completes, so neither
        // deletion depends on the other succeeding.
        deletePrinterFromDeviceReg(printerSerial, futureCallback);
    }

    public void deletePrinterFromDeviceReg(String printerSerial, final FutureCallback<String> futureCallback){

        // An explicit DELETE on the serial- and user-specific registry path; it reads
        // getUser().getId(), so a signed-in user is required.
        Ion.with(mContext)
                .load("DELETE", "https://devicereg.vendor.example" + String.format(DEVICE_REG_PATH, printerSerial, mUserManager.getUser().getId()))
                .addHeader("Authorization", "Bearer " + mUserManager.getOAuthToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null)
                        {
                            Log.d(TAG, "There was a error deleting the printer from device reg");
                            e.printStackTrace();
                        }

                        // Always invoked, with the error when one occurred; the result is the raw
                        // response body text.
                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    /**
     * Page and page size go into the query as strings, so page 2 with perPage 20 adds page=2 and
     * per_page=20. The returned Future lets the caller cancel or wait on the request.
     */
    public Future<Response<List<Event>>> getMyEvents(int page,
                                                          int perPage,
                                                          final FutureCallback<List<Event>> callback) {

        return Ion.with(mContext)
                .load("https://api.renvetia.com" + MY_EVENTS_PATH)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("page", "" + page)
                .addQuery("per_page", "" + perPage)
                .as(new TypeToken<List<Event>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<Event>>(mContext) {
                    @Override
                    public void onComplete(Exception e, List<Event> result, HeadersResponse headersResponse) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        // Called in every case; on error the result may be null.
                        callback.onCompleted(e, result);
                    }
                });
    }

    public void getUser(final String username, final FutureCallback<User> callback) {
        // The username is substituted unencoded into /users/%1$s.
        String url = String.format("https://api.renvetia.com" + USER_PATH, username);
        Ion.with(mContext)
           .load(url)
           .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
           .as(User.class)
           .withResponse()
           .setCallback(new ApiFutureCallback<User>(mContext) {
               @Override
               public void onComplete(Exception ex, User result, HeadersResponse response) {
                   callback.onCompleted(ex,
                                        result);
               }
           });
    }

    /**
     * Normalizes the sort before delegating to getLibraryThingsByPath. A null or unknown sort
     * becomes "name", which is always paired with ascending order.
     */
    public Future<Response<List<LibraryThing>>> getLibraryThingsByFolder(String folderId,
                                                                         String sort,
                                                                         int page,
                                                                         int perPage,
                                                                         final FutureCallback<List<LibraryThing>> callback) {

        //set defaults if not valid sort passed
        String sortVal = sort != null ? sort : "name";
        String order = "asc";
        // Worked cases: "creator" gives creator/asc, "last_activity" gives last_activity/dsc, and
        // null or any other value such as "size" gives name/asc.
        switch(sortVal){
            case "creator":
                order = "asc";
                break;
            case "last_activity":
                // "dsc" is sent exactly as written as the descending keyword.
                order = "dsc";
                break;
            default:
                sortVal = "name";
                order = "asc";
                break;
        }

        // The folder id is inserted unencoded through %s.
        String url = String.format("https://api.renvetia.com" + THINGS_BY_FOLDER_PATH, folderId);
        return getLibraryThingsByPath(url, sortVal, order, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> getThingsByCollection(long collectionId,
                                                               int page,
                                                               int perPage,
                                                               final FutureCallback<List<Thing>> callback) {

        // The collection id fills the %d placeholder, and paging is added by getThingsByPath.
        String url = String.format("https://api.renvetia.com" + THINGS_BY_COLLECTION_PATH, collectionId);
        return getThingsByPath(url, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> getThingsByUser(String username,
                                                         int page,
                                                         int perPage,
                                                         final FutureCallback<List<Thing>> callback) {
        // These user-scoped list calls only build the URL and delegate; paging and return=complete
        // are added by the shared helpers.
        String url = String.format("https://api.renvetia.com" + USER_THINGS_PATH, username);
        return getThingsByPath(url, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> getFavoriteThingsByUser(String username,
                                                                 int page,
                                                                 int perPage,
                                                                 final FutureCallback<List<Thing>> callback) {
        String url = String.format("https://api.renvetia.com" + USER_LIKES_PATH, username);
        return getThingsByPath(url, page, perPage, callback);
    }

    public Future<Response<List<ThingCopy>>> getThingCopiesByUser(String username,
                                                                  int page,
                                                                  int perPage,
                                                                  final FutureCallback<List<ThingCopy>> callback) {
        // Copies go through getThingCopiesByPath, which parses ThingCopy rather than Thing.
        String url = String.format("https://api.renvetia.com" + USER_COPIES_PATH, username);
        return getThingCopiesByPath(url, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> search(String query,
                                                int page,
                                                int perPage,
                                                final SearchFutureCallback<List<Thing>> callback) {
        // The query is URL-encoded into the path.
        String url = String.format("https://api.renvetia.com" + SEARCH_PATH, Uri.encode(query));
        // Because callback is a SearchFutureCallback, getThingsByPath also passes it the total
        // count read from the Total-Count header.
        return getThingsByPath(url, page, perPage, callback);
    }

    /**
     * Same paging as search but for the library; it parses LibraryThing results and adds
     * return=complete.
     */
    public Future<Response<List<LibraryThing>>> searchLibrary(String query,
                                                              int page,
                                                              int perPage,
                                                              final SearchFutureCallback<List<LibraryThing>> callback) {
        String url = String.format("https://api.renvetia.com" + SEARCH_LIBRARY_PATH, Uri.encode(query));

        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("page", "" + page)
                .addQuery("per_page", "" + perPage)
                .addQuery("return", "complete")
                .as(new TypeToken<List<LibraryThing>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<LibraryThing>>(mContext) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onComplete(Exception e, List<LibraryThing> result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        // For any non-null callback this check succeeds given the parameter type,
                        // so the header is always read.
                        if (callback instanceof SearchFutureCallback<?>) {
                            int totalCount = 0;
                            try {
                                // The Total-Count header is parsed to an int. A missing header
                                // leaves 0, and a malformed value such as "12a" throws
                                // NumberFormatException, which is swallowed and also leaves 0.
                                String totalCountString = response.getHeaders().get("Total-Count");
                                if (totalCountString != null) {
                                    totalCount = Integer.parseInt(totalCountString);
                                }
                            } catch (Exception ex2) {
                                // ignore
                            }
                            // Receives the error, the page of results and the count, where a count
                            // of 0 can mean either no results or no usable header.
                            callback.onCompleted(e, result, totalCount);
                        } else {
                            callback.onCompleted(e, result);
                        }
                    }
                });
    }

    /**
     * A null printer fetches every layout for the thing. Otherwise the second %d takes
     * printer.getMachineRenvetiaId(), which must be an integral type for String.format to accept
     * it.
     */
    public Future<Response<List<Layout>>> getLayoutsForThing(final Thing thing,
                                                             final Printer printer,
                                                             final FutureCallback<List<Layout>> callback) {
        String url;
        if(printer == null) {
            url = String.format("https://api.renvetia.com" + THING_LAYOUTS_PATH, thing.getId());
        }else {
            url = String.format("https://api.renvetia.com" + THING_LAYOUTS_BY_PRINTER_PATH, thing.getId(), printer.getMachineRenvetiaId());
        }
        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(new TypeToken<List<Layout>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<Layout>>(mContext) {
                    @Override
                    public void onComplete(Exception e, List<Layout> result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        // Called in every case; on error the list may be null.
                        callback.onCompleted(e, result);
                    }
                });
    }

    /**
     * Two steps. A POST creates a layout for the file, then patchLayout applies the print settings
     * using the DEFAULT_ values, and only patchLayout's outcome reaches the callback. The patch
     * runs only if creation succeeded.
     */
    public void createLayoutForFile(final ThingFile file, final boolean forceRafts, final boolean forceSupports, final int printerId,
                                    final FutureCallback<Layout> callback) {

        String url = String.format("https://api.renvetia.com" + FILES_LAYOUT_PATH, file.getId());

        // The POST has no body; the server's response supplies the layout id that the patch needs.
        Ion.with(mContext)
                .load("POST", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(new TypeToken<Layout>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<Layout>(mContext) {
                    @Override
                    public void onComplete(Exception e, Layout result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                            callback.onCompleted(e, null);
                        } else {
                           // The same callback is passed through, so the caller hears nothing
                           // until the patch and any slice-status check have finished.
                           patchLayout(result, forceRafts, forceSupports, printerId, DEFAULT_INFILL, DEFAULT_SHELLS, DEFAULT_TEMP, DEFAULT_LAYERHEIGHT, callback);
                        }
                    }
                });
    }

    /**
     * PATCHes the print settings onto an existing layout and, unless the returned layout is
     * already COMPLETE, checks its slice status before reporting. Before that check,
     * result.getId() is narrowed to int with a cast, so an id above Integer.MAX_VALUE would wrap.
     */
    private void patchLayout(final Layout layout, final boolean forceRafts, final boolean forceSupports, final int printerId,
                             final int infill, final int shells, final int temp, final float layerHeight, final FutureCallback<Layout> callback) {
        String url = String.format("https://api.renvetia.com" + LAYOUT_PATH, layout.getId());

        // The settings object is built as JSON and then sent as a string field, so the server
        // receives it double-encoded: "print_data":"{\"raft\":1,...}".
        JsonObject printData = new JsonObject();
        // Booleans are sent as 1 or 0, so forceRafts true gives "raft":1.
        printData.addProperty("raft", forceRafts ? 1 : 0);
        printData.addProperty("support", forceSupports ? 1 : 0);
        // Converts the infill percent to a fraction. With the default 10 this is 10.0 / 100 = 0.1;
        // without the double cast, integer division would give 0.
        printData.addProperty("infill", (double) infill / 100);
        printData.addProperty("numberOfShells", shells);
        printData.addProperty("extruderTemp0", temp);
        printData.addProperty("layerHeight", layerHeight);

        JsonObject json = new JsonObject();
        // printer_id is sent as a number alongside the stringified print_data.
        json.addProperty("printer_id", printerId);
        json.addProperty("print_data", printData.toString());

        Ion.with(mContext).load("PATCH", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .setJsonObjectBody(json)
                .as(new TypeToken<Layout>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<Layout>(mContext) {

                    @Override
                    public void onComplete(Exception e, final Layout result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                            // On error the callback receives a null layout.
                            callback.onCompleted(e, null);
                        } else if(result.getStatus().equals(Layout.COMPLETE)) {
                            // A layout whose status equals Layout.COMPLETE is returned at once,
                            // without a slice-status request.
                            callback.onCompleted(null, result);
                        } else{
                            //check the slice status before handing the layout back
                            getLayoutSliceStatus((int) result.getId(), new FutureCallback<LayoutSliceStatus>() {
                                @Override
                                public void onCompleted(Exception sliceError, LayoutSliceStatus status) {
                                    // Any status other than ERROR counts as success, so an
                                    // in-progress slice still returns the layout. A failed status
                                    // request yields a null status and becomes the generic slice
                                    // failure; sliceError itself is not passed on.
                                    if(status != null && !status.getStatus().equals(LayoutSliceStatus.ERROR)){
                                        callback.onCompleted(null, result);
                                    }else{
                                        callback.onCompleted(new Exception("Failed to create slice... try again."), null);
                                    }
                                }
                            });
                        }
                    }
                });
    }


    /**
     * Fetches one layout and applies the same rule as patchLayout: the layout is handed back only
     * when it is COMPLETE or its slice status is anything but ERROR; otherwise the callback gets a
     * generic slice failure.
     */
    public void getLayout(long layoutId, final FutureCallback<Layout> callback) {
        String url = String.format("https://api.renvetia.com" + LAYOUT_PATH, layoutId);
        Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(new TypeToken<Layout>() {  })
                .withResponse()
                .setCallback(new ApiFutureCallback<Layout>(mContext) {

                    @Override
                    public void onComplete(Exception e, final Layout result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                            callback.onCompleted(e, null);
                        } else if(result.getStatus().equals(Layout.COMPLETE)) {
                            // No slice check for COMPLETE layouts, so this path makes a single
                            // request.
                            callback.onCompleted(null, result);
                        } else{
                            //check the slice status before handing the layout back
                            getLayoutSliceStatus((int) result.getId(), new FutureCallback<LayoutSliceStatus>() {
                                @Override
                                public void onCompleted(Exception sliceError, LayoutSliceStatus status) {
                                    // A missing status and an ERROR status are both reported as
                                    // the same failure exception with a null layout.
                                    if(status != null && !status.getStatus().equals(LayoutSliceStatus.ERROR)){
                                        callback.onCompleted(null, result);
                                    }else{
                                        callback.onCompleted(new Exception("Failed to create slice... try again."), null);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Reads the layout's files entry and returns the slice download link as a Uri. An error gives
     * (e, null); a link that is not an absolute hierarchical URI gives (null, null), so callers
     * must check both arguments.
     */
    public void getSliceDownloadUriForLayout(final Layout layout,
                                            final FutureCallback<Uri> futureCallback) {
        String url = String.format("https://api.renvetia.com" + LAYOUT_FILES_PATH, layout.getId());
        Ion.with(mContext)
           .load(url)
           .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
           .as(new TypeToken<LinkedTreeMap<String, String>>() {
           })
           .withResponse()
           .setCallback(new ApiFutureCallback<LinkedTreeMap<String, String>>(mContext) {
               @Override
               public void onComplete(Exception e,
                                      LinkedTreeMap<String, String> result,
                                      HeadersResponse response) {
                   if (e != null) {
                       Log.w(TAG, "Exception: " + e);
                       futureCallback.onCompleted(e, null);
                       return;
                   }

                   Log.w(TAG, "get slice result: " + result);
                   // s3_slice_download_url is read from a flat String map of the response.
                   Uri uri = Uri.parse(result.get("s3_slice_download_url"));
                   // Only absolute hierarchical URIs count, such as a full https link; a relative
                   // path like "slices/1" or an opaque scheme:value form yields a null Uri with no
                   // error.
                   if (uri.isAbsolute() && uri.isHierarchical()) {
                       futureCallback.onCompleted(null, uri);
                   } else {
                       futureCallback.onCompleted(null, null);
                   }
               }
           });
    }

    /**
     * Starts slicing with a bodyless POST to the slice path and passes back the initial status.
     * Polling it later is done through getLayoutSliceStatus.
     */
    public void startLayoutSlicing(int layoutId,
                                   final FutureCallback<LayoutSliceStatus> futureCallback) {
        String url = String.format("https://api.renvetia.com" + LAYOUT_SLICE_PATH, layoutId);
        Ion.with(mContext)
           .load("POST", url)
           .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
           .as(new TypeToken<LayoutSliceStatus>() {
           })
           .withResponse()
           .setCallback(new ApiFutureCallback<LayoutSliceStatus>(mContext) {
               @Override
               public void onComplete(Exception e,
                                      LayoutSliceStatus result,
                                      HeadersResponse response) {
                   if (e != null) {
                       Log.w(TAG, "Exception: " + e);
                   }

                   futureCallback.onCompleted(e, result);
               }
           });
    }

    /**
     * Cancels slicing with DELETE on the same slice path; the callback receives the parsed Ok.
     */
    public void cancelLayoutSlicing(int layoutId,
                                    final FutureCallback<Ok> futureCallback) {
        String url = String.format("https://api.renvetia.com" + LAYOUT_SLICE_PATH, layoutId);
        Ion.with(mContext)
           .load("DELETE", url)
           .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
           .as(new TypeToken<Ok>() {
           })
           .withResponse()
           .setCallback(new ApiFutureCallback<Ok>(mContext) {
               @Override
               public void onComplete(Exception e,
                                      Ok result,
                                      HeadersResponse response) {
                   if (e != null) {
                       Log.w(TAG, "Exception: " + e);
                   }

                   futureCallback.onCompleted(e, result);
               }
           });
    }

    /**
     * Reads the current slice status with a GET. patchLayout and getLayout call this to decide
     * whether a non-complete layout is usable.
     */
    public void getLayoutSliceStatus(int layoutId,
                                     final FutureCallback<LayoutSliceStatus> futureCallback) {
        String url = String.format("https://api.renvetia.com" + LAYOUT_SLICE_PATH, layoutId);
        Ion.with(mContext)
           .load(url)
           .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
           .as(new TypeToken<LayoutSliceStatus>() {
           })
           .withResponse()
           .setCallback(new ApiFutureCallback<LayoutSliceStatus>(mContext) {
               @Override
               public void onComplete(Exception e,
                                      LayoutSliceStatus result,
                                      HeadersResponse response) {
                   if (e != null) {
                       Log.w(TAG, "Exception: " + e);
                   }

                   // Called in every case; on error the status may be null.
                   futureCallback.onCompleted(e, result);
               }
           });
    }

    /**
     * Use this if you want to retrieve ThingFile objects instead of getting JSON.
     */
    public Future<String> getFilesForThing(final Thing thing, final FutureCallback<List<ThingFile>> futureCallback) {
        // Logs only whether a token is present, never the token itself.
        Log.w(TAG, "accessToken present: " + (getUserManager().getOAuthToken() != null));
        String url = String.format("https://api.renvetia.com" + THING_FILES_PATH, thing.getId());

        // Fetched as raw text and parsed by hand so that the nested default_image object can be
        // flattened into the file URL.
        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                            futureCallback.onCompleted(e, null);
                            return;
                        }


                        List<ThingFile> files = new ArrayList<ThingFile>();
                        // A plain Gson is used here, not the configured one, so the lenient
                        // boolean adapter and the date format do not apply to ThingFile fields
                        // parsed in this method.
                        final JsonElement jsonElement = new Gson().fromJson(result, JsonElement.class);

                        // A non-array body, such as an error object, gives a null list with a null
                        // exception, so callers must treat null as failure too.
                        if (!jsonElement.isJsonArray()) {
                            futureCallback.onCompleted(e, null);
                            return;
                        }

                        JsonArray filesArray = jsonElement.getAsJsonArray();

                        if(filesArray != null) {


                            // The list keeps the server's order, one ThingFile per array element.
                            for (JsonElement fileChunk : filesArray) {

                                // Each element must be an object; getAsJsonObject throws
                                // IllegalStateException otherwise, and the callback would then
                                // never run.
                                final JsonObject jsonObject = fileChunk.getAsJsonObject();

                                ThingFile myFile = new Gson().fromJson(jsonObject, new TypeToken<ThingFile>() {
                                }.getType());

                                //default image is returned as a JSON Object within
                                myFile.setFileUrl(null);
                                // Whatever Gson set for the file URL is cleared first and replaced
                                // only by default_image.url when that object and its url are
                                // present and non-null. For example, {"default_image":null} or
                                // {"default_image":{"url":null}} leaves the URL null.
                                if (jsonObject.has("default_image")) {
                                    final JsonElement jsonElementName = jsonObject.get("default_image");
                                    if (!jsonElementName.isJsonNull() && jsonElementName.getAsJsonObject().has("url") && !jsonElementName.getAsJsonObject().get("url").isJsonNull()) {
                                        final JsonObject source = jsonElementName.getAsJsonObject();
                                        myFile.setFileUrl(source.get("url").getAsString());
                                    }
                                }

                                // Logs the list as it stood before this file is added.
                                Log.d(TAG, "File added: " + files.toString());
                                files.add(myFile);
                            }

                            // On success e is null here, so the caller receives (null, files),
                            // possibly an empty list.
                            futureCallback.onCompleted(e, files);
                        } else {
                            futureCallback.onCompleted(e, null);
                        }
                    }
                });
    }

    /**
     * Generic folder-list fetch for any full URL; getRootFolders passes the root folders path.
     */
    public Future<Response<List<Folder>>> getFoldersByPath(String url, final FutureCallback<List<Folder>> futureCallback) {

        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(new TypeToken<List<Folder>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<Folder>>(mContext) {
                    @Override
                    public void onComplete(Exception e, List<Folder> result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    public Future<Response<List<Folder>>> getRootFolders(final FutureCallback<List<Folder>> callback) {
        // Uses FOLDERS_PATH with its trailing slash, so the request targets /folders/.
        String url = "https://api.renvetia.com" + FOLDERS_PATH;
        return getFoldersByPath(url, callback);
    }

    public Future<Response<Folder>> getFolderById(String folderId, final FutureCallback<Folder> futureCallback) {

        // folderId is concatenated into the format string itself, so it must not contain '%'; a
        // '%' would be read as a format specifier and could make String.format throw.
        String url = String.format("https://api.renvetia.com" + FOLDERS_PATH + folderId);
        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(new TypeToken<Folder>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<Folder>(mContext) {
                    @Override
                    public void onComplete(Exception e, Folder result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    public Future<Response<List<Collection>>> getCollectionsByUser(String username,
                                                                   int page,
                                                                   final FutureCallback<List<Collection>> futureCallback) {

        // The username is substituted unencoded, and the template already includes
        // image_size=preview.
        String url = String.format("https://api.renvetia.com" + USER_COLLECTIONS_PATH, username);
        // One page of up to 500 collections.
        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("page", "" + page)
                .addQuery("per_page", "500")
                .as(new TypeToken<List<Collection>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<Collection>>(mContext) {
                    @Override
                    public void onComplete(Exception e, List<Collection> result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    /**
     * The id is concatenated after /things/ and return=complete is added to the query.
     */
    public Future<Response<Thing>> getThing(long id, final FutureCallback<Thing> futureCallback) {
        return Ion.with(mContext)
                .load("https://api.renvetia.com" + THING_PATH + id)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("return", "complete")
                .as(new TypeToken<Thing>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<Thing>(mContext) {
                    @Override
                    public void onComplete(Exception e, Thing result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    public Future<Response<ThingCopy>> getThingCopy(long id, final FutureCallback<ThingCopy> futureCallback) {

        // Same shape as getThing but on the copies path, parsing a ThingCopy.
        String url = "https://api.renvetia.com" + THING_COPY_PATH + id;

        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("return", "complete")
                .as(new TypeToken<ThingCopy>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<ThingCopy>(mContext) {
                    @Override
                    public void onComplete(Exception e, ThingCopy result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    /**
     * Shared list fetch for copies: it adds page, per_page and return=complete, then parses a list
     * of ThingCopy.
     */
    public Future<Response<List<ThingCopy>>> getThingCopiesByPath(String url,
                                                                   int page,
                                                                   int perPage,
                                                                   final FutureCallback<List<ThingCopy>> futureCallback) {

        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("page", "" + page)
                .addQuery("per_page", "" + perPage)
                .addQuery("return", "complete")
                .as(new TypeToken<List<ThingCopy>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<ThingCopy>>(mContext) {
                    @Override
                    public void onComplete(Exception e, List<ThingCopy> result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    /**
     * Shared by every Thing list call. A SearchFutureCallback additionally receives the total
     * count from the Total-Count header; a header of "57" gives 57, and an absent or unparsable
     * header gives 0.
     */
    public Future<Response<List<Thing>>> getThingsByPath(String url, int page, int perPage, final FutureCallback<List<Thing>> futureCallback) {

        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("page", "" + page)
                .addQuery("per_page", "" + perPage)
                .addQuery("return", "complete")
                .as(new TypeToken<List<Thing>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<Thing>>(mContext) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onComplete(Exception e, List<Thing> result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }
                        // The runtime type decides which onCompleted overload runs, so callers get
                        // the count only when they pass a SearchFutureCallback.
                        if (futureCallback instanceof SearchFutureCallback<?>) {
                            int totalCount = 0;
                            try {
                                String totalCountString = response.getHeaders().get("Total-Count");
                                if (totalCountString != null) {
                                    totalCount = Integer.parseInt(totalCountString);
                                }
                            } catch (Exception ex2) {
                                // ignore
                            }
                            ((SearchFutureCallback<List<Thing>>) futureCallback).onCompleted(e,
                                    result,
                                    totalCount);
                        } else {
                            // Plain callbacks receive only the error and the page of results.
                            futureCallback.onCompleted(e, result);
                        }
                    }
                });
    }

    /**
     * sort and order go into the query exactly as given. getLibraryThingsByFolder normalizes them
     * first, but direct callers must pass values the server accepts.
     */
    public Future<Response<List<LibraryThing>>> getLibraryThingsByPath(String url,
                                                                        String sort,
                                                                        String order,
                                                                        int page,
                                                                        int perPage,
                                                                        final FutureCallback<List<LibraryThing>> futureCallback) {
        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("sort", sort)
                .addQuery("order", order)
                .addQuery("page", "" + page)
                .addQuery("per_page", "" + perPage)
                .addQuery("return", "complete")
                .as(new TypeToken<List<LibraryThing>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<LibraryThing>>(mContext) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onComplete(Exception e, List<LibraryThing> result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }
                        // Same Total-Count handling as getThingsByPath, including 0 for a missing
                        // or malformed header.
                        if (futureCallback instanceof SearchFutureCallback<?>) {
                            int totalCount = 0;
                            try {
                                String totalCountString = response.getHeaders().get("Total-Count");
                                if (totalCountString != null) {
                                    totalCount = Integer.parseInt(totalCountString);
                                }
                            } catch (Exception ex2) {
                                // ignore
                            }
                            ((SearchFutureCallback<List<LibraryThing>>) futureCallback).onCompleted(e,
                                    result,
                                    totalCount);
                        } else {
                            futureCallback.onCompleted(e, result);
                        }
                    }
                });
    }


    public Future<Response<List<ThingCopy>>> getThingCopies(int page, int perPage, final FutureCallback<List<ThingCopy>> callback) {
        // Lists copies from the top-level copies path through the shared copy helper.
        String url = "https://api.renvetia.com" + THING_COPIES_PATH;
        return getThingCopiesByPath(url, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> getNewestThings(int page, int perPage, final FutureCallback<List<Thing>> callback) {
        // Each of these feed methods only picks a fixed path and delegates to getThingsByPath with
        // the caller's paging.
        String url = "https://api.renvetia.com" + NEWEST_THINGS_PATH;
        return getThingsByPath(url, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> getFeaturedThings(int page, int perPage, final FutureCallback<List<Thing>> callback) {
        String url = "https://api.renvetia.com" + FEATURED_THINGS_PATH;
        return getThingsByPath(url, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> getPopularThings(int page, int perPage, final FutureCallback<List<Thing>> callback) {
        String url = "https://api.renvetia.com" + POPULAR_THINGS_PATH;
        return getThingsByPath(url, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> getMyFavoriteThings(int page, int perPage, final FutureCallback<List<Thing>> callback) {
        // The "me" paths rely on the bearer token to identify the user rather than a username in
        // the URL.
        return getThingsByPath("https://api.renvetia.com" + MY_FAVORITE_THINGS_PATH, page, perPage, callback);
    }

    public Future<Response<List<Thing>>> getMyThingsHistory(int page, int perPage, final FutureCallback<List<Thing>> callback) {
        return getThingsByPath("https://api.renvetia.com" + MY_THINGS_HISTORY_PATH, page, perPage, callback);
    }

    public Future<Response<List<ImageHolder>>> getThingImages(long thingId, final FutureCallback<List<ImageHolder>> callback) {
        // Builds a bare Thing only to carry the id. Since it is never a ThingCopy, this overload
        // always uses the thing image path, never the copy image path.
        Thing thing = new Thing();
        thing.setId(thingId);
        return getThingImages(thing, callback);
    }

    public Future<Response<List<ImageHolder>>> getThingImages(final Thing thing, final FutureCallback<List<ImageHolder>> futureCallback) {
        // The path is chosen by runtime type: a ThingCopy uses the copy image path and anything
        // else the thing image path.
        final String copyOrThingPath = thing instanceof ThingCopy ? THING_COPY_IMAGE_PATH : THING_IMAGE_PATH;
        final String url = String.format("https://api.renvetia.com" + copyOrThingPath, thing.getId());

        // Only one page of up to 100 images is requested; no page parameter is sent, so the
        // server's default page applies.
        return Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .addQuery("per_page", "100")
                .as(new TypeToken<List<ImageHolder>>() {
                })
                .withResponse()
                .setCallback(new ApiFutureCallback<List<ImageHolder>>(mContext) {
                    @Override
                    public void onComplete(Exception e, List<ImageHolder> result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }

                        futureCallback.onCompleted(e, result);
                    }
                });
    }


    public Future<Response<Ok>> updateThingImage(final Thing thing,
                                                 final EditImageHolder imageHolder,
                                                 final int rank,
                                                 final boolean featured,
                                                 final FutureCallback<Ok> futureCallback) {
        String copyOrThingPath = thing instanceof ThingCopy ? THING_COPY_IMAGE_EDIT_PATH : THING_IMAGE_EDIT_PATH;
        // Thing or copy id, then image id, fill the positional placeholders; thing 5 with image 9
        // gives /things/5/images/9.
        String url = String.format("https://api.renvetia.com" + copyOrThingPath, thing.getId(), imageHolder.getId());

        // rank and featured are sent as form body parameters, with featured as 1 or 0, so rank 3
        // and featured true send rank=3 and featured=1.
        return Ion.with(mContext)
                .load("PATCH", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .setBodyParameter("rank", String.valueOf(rank))
                .setBodyParameter("featured", String.valueOf(featured ? 1 : 0))
                .as(Ok.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<Ok>(mContext) {
                    @Override
                    public void onComplete(Exception e, Ok result, HeadersResponse response) {
                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    public Future<Response<Ok>> deleteThingImage(final Thing thing,
                                                 final EditImageHolder imageHolder,
                                                 final FutureCallback<Ok> futureCallback) {
        String copyOrThingPath = thing instanceof ThingCopy ? THING_COPY_IMAGE_EDIT_PATH : THING_IMAGE_EDIT_PATH;
        String url = String.format("https://api.renvetia.com" + copyOrThingPath, thing.getId(), imageHolder.getId());

        // The DELETE carries no body; the image is identified entirely by the path.
        return Ion.with(mContext)
                .load("DELETE", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(Ok.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<Ok>(mContext) {
                    @Override
                    public void onComplete(Exception e, Ok result, HeadersResponse response) {
                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    /**
     * Rejects liking your own content locally, before any request. Otherwise it POSTs the like,
     * updates the local liked flag and count at most once, shows a toast and reports the Ok. A
     * null thing is reported as an error without a request.
     */
    public void likeThing(final Thing thing, final FutureCallback<Ok> futureCallback) {
        if (thing != null) {
            if(thing.getName() != null) {
                Log.v(TAG, "like " + thing.getName());
            }

            boolean isThingCopy = thing instanceof ThingCopy;

            if(isThingCopy){
                ThingCopy copy = (ThingCopy)thing;
                // For a copy, the maker's name is compared with the current username
                // case-insensitively, so "Alice" and "alice" count as the same user.
                if(copy.getMaker() != null && copy.getMaker().getName() != null && mUserManager != null && mUserManager.getUsername() != null && mUserManager.getUsername().toLowerCase().equals(copy.getMaker().getName().toLowerCase())){
                    futureCallback.onCompleted(new Exception("You can't like your own Make."), null);
                    return;
                }
            }

            // The creator check applies to copies as well, after the maker check.
            if(thing.getCreator() != null && thing.getCreator().getName() != null && mUserManager != null && mUserManager.getUsername() != null && mUserManager.getUsername().toLowerCase().equals(thing.getCreator().getName().toLowerCase())){
                futureCallback.onCompleted(new Exception("You can't like your own Thing."), null);
                return;
            }
            final String thingOrCopyPath = isThingCopy ? LIKE_THING_COPY_PATH : LIKE_THING_PATH;
            final String url = String.format("https://api.renvetia.com" + thingOrCopyPath, thing.getId());

            // The id body parameter makes Ion send this as a POST on the like path.
            Ion.with(mContext)
                    .load(url)
                    .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                    .setBodyParameter("id", "" + thing.getId())
                    .as(Ok.class)
                    .withResponse()
                    .setCallback(new ApiFutureCallback<Ok>(mContext) {
                        @Override
                        public void onComplete(Exception e, Ok result, HeadersResponse response) {
                            if (e != null) {
                                futureCallback.onCompleted(e, null);
                            } else {
                                // The !isLiked guard keeps a repeated success from counting twice:
                                // liked=false with count 4 becomes liked=true with count 5, and a
                                // second success leaves 5.
                                if (result != null && result.isOk() && !thing.isLiked()) {
                                    thing.setLiked(true);
                                    thing.setLikeCount(thing.getLikeCount() + 1);
                                }

                                // A copy is named after its parent thing in the toast, which
                                // requires getThing() to be set on the copy.
                                if(thing instanceof ThingCopy){
                                    thingName = ((ThingCopy) thing).getThing().getName();
                                }else{
                                    thingName = thing.getName();
                                }

                                Toast toast = Toast.makeText(mContext, "You liked " + thingName + ".", Toast.LENGTH_LONG);
                                toast.show();
                                // The toast is shown before the callback runs, and the callback
                                // receives the same Ok the server returned.
                                futureCallback.onCompleted(null, result);
                            }
                        }
                    });
        }else{
            // Reached only when thing is null.
            futureCallback.onCompleted(new Exception("An error occured while liking a thing!"), null);
        }
    }

    /**
     * Sends the unlike as a DELETE on the same like path. Unlike likeThing there is no null or
     * ownership check, so thing must be non-null.
     */
    public void dislikeThing(final Thing thing, final FutureCallback<Ok> futureCallback) {
        final String thingOrCopyLikePath = thing instanceof ThingCopy ? LIKE_THING_COPY_PATH : LIKE_THING_PATH;
        final String url = String.format("https://api.renvetia.com" + thingOrCopyLikePath, thing.getId());

        Ion.with(mContext)
                .load("DELETE", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .setBodyParameter("id", "" + thing.getId())
                .as(Ok.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<Ok>(mContext) {
                    @Override
                    public void onComplete(Exception e, Ok result, HeadersResponse response) {
                        if (e != null) {
                            futureCallback.onCompleted(e, null);
                        } else {
                            // The count drops only when the local flag says liked, so liked with
                            // count 5 becomes unliked with 4, and a repeated success leaves 4.
                            if (result != null && result.isOk() && thing.isLiked()) {
                                thing.setLiked(false);
                                thing.setLikeCount(thing.getLikeCount() - 1);
                            }

                            if(thing instanceof ThingCopy){
                                thingName = ((ThingCopy) thing).getThing().getName();
                            }else{
                                thingName = thing.getName();
                            }

                            Toast toast = Toast.makeText(mContext, "You unliked " + thingName + ".", Toast.LENGTH_LONG);
                            toast.show();
                            futureCallback.onCompleted(null, result);
                        }
                    }
                });
    }

    public void collectThing(final Thing thing,
                             final FutureCallback<Ok> callback) {
        // Uses the user's default collection id from UserManager.
        addThingToCollection(thing,
                             mUserManager.getDefaultCollectionId(),
                             callback);
    }

    /**
     * For a copy, the parent thing's id goes into the URL, while the id body parameter still
     * carries the copy's own id. For example, copy 88 of thing 12 added to collection 3 posts to
     * /collections/3/thing/12 with id=88.
     */
    public void addThingToCollection(final Thing thing,
                                     long collectionId,
                                     final FutureCallback<Ok> futureCallback) {

        long realThingId;
        if(thing instanceof ThingCopy){
            // Requires the copy's parent thing to be set; it is dereferenced without a check.
            realThingId = ((ThingCopy) thing).getThing().getId();
        } else{
            realThingId = thing.getId();
        }

        String url = String.format("https://api.renvetia.com" + COLLECT_THING_PATH,
                                   collectionId,
                                   realThingId);

        Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .setBodyParameter("id", "" + thing.getId())
                .as(Ok.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<Ok>(mContext) {
                    @Override
                    public void onComplete(Exception e, Ok result, HeadersResponse response) {
                        if (e != null) {
                            futureCallback.onCompleted(e, null);
                        } else {
                            // There is no already-collected guard here, unlike the removal path,
                            // so every ok response adds one to the local collect count.
                            if (result != null && result.isOk()) {
                                thing.setCollected(true);
                                thing.setCollectCount(thing.getCollectCount() + 1);
                            }

                            futureCallback.onCompleted(null, result);
                        }
                    }
                });
    }

    /**
     * Creates a collection with a JSON body of name and description. On success it adds the
     * collection to UserManager's cache before reporting it.
     */
    public void createCollection(final String name,
                                 final String description,
                                 final FutureCallback<Collection> futureCallback) {

        JsonObject json = new JsonObject();
        json.addProperty("name",
                         name);
        json.addProperty("description",
                         description);
        // With load("POST", ...), the method is explicit rather than inferred from the body.
        Ion.with(mContext)
           .load("POST",
                 "https://api.renvetia.com" + COLLECTION_PATH)
           .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
           .setJsonObjectBody(json)
           .as(Collection.class)
           .withResponse()
           .setCallback(new ApiFutureCallback<Collection>(mContext) {
               @Override
               public void onComplete(Exception e,
                                      Collection collection,
                                      HeadersResponse response) {
                   if (e != null) {
                       futureCallback.onCompleted(e, null);
                       return;
                   }

                   // A missing collection, or an id of zero or below, is treated as failure even
                   // though the request itself succeeded.
                   if (collection == null || collection.getId() <= 0) {
                       e = new Exception("Collection could not be created.");
                       futureCallback.onCompleted(e, null);
                       return;
                   }

                   // The local cache is updated before the callback, so the caller sees the new
                   // collection through UserManager.
                   mUserManager.insertUserCollection(collection);

                   futureCallback.onCompleted(null, collection);
               }
           });
    }

    public void uncollectThing(final Thing thing,
                               final FutureCallback<Ok> callback) {
        // Removes from the user's default collection, mirroring collectThing.
        removeThingFromCollection(thing,
                                  mUserManager.getDefaultCollectionId(),
                                  callback);
    }

    public void removeThingFromCollection(final Thing thing,
                                          long collectionId,
                                          final FutureCallback<Ok> futureCallback) {
        // Same parent-id rule as addThingToCollection, so removing copy 88 of thing 12 targets
        // thing 12 in the URL.
        long realThingId;
        if(thing instanceof ThingCopy){
            realThingId = ((ThingCopy) thing).getThing().getId();
        } else{
            realThingId = thing.getId();
        }

        String url = String.format("https://api.renvetia.com" + COLLECT_THING_PATH,
                                   collectionId,
                                   realThingId);

        Ion.with(mContext)
                .load("DELETE", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(Ok.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<Ok>(mContext) {
                    @Override
                    public void onComplete(Exception e, Ok result, HeadersResponse response) {
                        if (e != null) {
                            futureCallback.onCompleted(e, null);
                        } else {
                            // The count drops only when the local flag says collected, so a
                            // repeated removal leaves the count unchanged.
                            if (result != null && result.isOk() && thing.isCollected()) {
                                thing.setCollected(false);
                                thing.setCollectCount(thing.getCollectCount() - 1);
                            }
                            futureCallback.onCompleted(null, result);
                        }
                    }
                });
    }

    public void followUser(final User user, final FutureCallback<Ok> futureCallback) {
        // The user's name is substituted unencoded into the followers path.
        final String url = String.format("https://api.renvetia.com" + FOLLOW_USER_PATH, user.getName());

        Ion.with(mContext)
                .load("POST", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(Ok.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<Ok>(mContext) {
                    @Override
                    public void onComplete(Exception e, Ok result, HeadersResponse response) {
                        if (e != null) {
                            futureCallback.onCompleted(e, null);
                        } else {
                            // The local following flag is set only on an ok response and only if
                            // it was not already set.
                            if (result.isOk() && !user.isFollowing()) {
                                user.setFollowing(true);
                            }
                            futureCallback.onCompleted(null, result);
                        }
                    }
                });
    }

    public void unfollowUser(final User user, final FutureCallback<Ok> futureCallback) {
        // Same path as followUser but with DELETE.
        final String url = String.format("https://api.renvetia.com" + FOLLOW_USER_PATH, user.getName());

        Ion.with(mContext)
                .load("DELETE", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .as(Ok.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<Ok>(mContext) {
                    @Override
                    public void onComplete(Exception e, Ok result, HeadersResponse response) {
                        if (e != null) {
                            futureCallback.onCompleted(e, null);
                        } else {
                            // The flag is cleared only on an ok response when it was set.
                            if (result.isOk() && user.isFollowing()) {
                                user.setFollowing(false);
                            }
                            futureCallback.onCompleted(null, result);
                        }
                    }
                });
    }

    public void uploadMadeOne(final Thing thing, final Bitmap image, final FutureCallback<JsonObject> callback, ProgressCallback progressCallback, ProgressBar progressBar) {
        // Posts to the thing's copies path, which prepareImageUpload treats as the endpoint that
        // returns S3 form parameters.
        String url = String.format("https://api.renvetia.com" + MADE_ONE_THING_PATH, thing.getId());

        startImageUpload(url, image, callback, progressCallback, progressBar);
    }

    public Future<Response<List<ThingCopy>>> getCopiesByThing(long thingId, int page, int perPage, final FutureCallback<List<ThingCopy>> callback) {
        // Same copies path as uploadMadeOne, but read with GET through getThingCopiesByPath.
        String url = String.format("https://api.renvetia.com" + MADE_ONE_THING_PATH, thingId);
        return getThingCopiesByPath(url, page, perPage, callback);
    }

    public void uploadUserAvatar(final Bitmap image, final FutureCallback<JsonObject> callback, ProgressCallback progressCallback, ProgressBar progressBar) {
        // The avatar and cover paths are keyed by the current username from UserManager.
        String url = String.format("https://api.renvetia.com" + UPLOAD_USER_AVATAR, mUserManager.getUsername());


        startImageUpload(url, image, callback, progressCallback, progressBar);
    }

    public void uploadUserCover(final Bitmap image, final FutureCallback<JsonObject> callback, ProgressCallback progressCallback, ProgressBar progressBar) {
        String url = String.format("https://api.renvetia.com" + UPLOAD_USER_COVER, mUserManager.getUsername());

        startImageUpload(url, image, callback, progressCallback, progressBar);
    }

    /**
     * Picks the prepare endpoint by type: a ThingCopy uses the copy images path, and any other
     * Thing uses the files path. A null thing matches neither branch, so nothing is sent and the
     * callback never runs.
     */
    public void uploadThingImage(final Thing thing, final Bitmap image, final FutureCallback<JsonObject> callback, ProgressCallback progressCallback, ProgressBar progressBar) {
        // Note that for a regular thing the call to get actual S3 params is a diff endpoint, but same response
        if (thing instanceof ThingCopy) {
            String url = String.format("https://api.renvetia.com" + UPLOAD_THING_COPY_IMAGE, thing.getId());
            startImageUpload(url, image, callback, progressCallback, progressBar);
        } else if(thing instanceof Thing){
            String url = String.format("https://api.renvetia.com" + UPLOAD_THING_IMAGE, thing.getId());
            startImageUpload(url, image, callback, progressCallback, progressBar);
        }
    }

    /**
     * Writes the bitmap to a temporary PNG, then starts the S3 upload chain with its path. A write
     * failure is reported through the callback and stops the upload.
     */
    private void startImageUpload(final String url, final Bitmap image, final FutureCallback<JsonObject> callback, final ProgressCallback progressCallback, final ProgressBar progressBar) {
        File file;
        try {
            // Math.random only varies the prefix; createTempFile also makes the name unique and
            // places it in the default temp directory.
            file = File.createTempFile("upload" + Math.random(), ".png");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect; compress returns false
            // when the write fails.
            boolean success = image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            // The stream is closed before success is checked, so the file is complete on disk
            // before its path is passed on.
            fileOutputStream.close();
            if (!success) {
                // A false return from compress is turned into an exception so that the catch block
                // below reports it like any other write failure.
                throw new Exception("Write to " + file + " failed");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception " + ex);
            callback.onCompleted(ex, null);
            return;
        }

        // Only the file path is passed on; the upload step opens the file again when building the
        // multipart body.
        generateS3Params(url, file.getPath(), callback, progressCallback, progressBar);
    }

    /**
     * Three-stage chain. prepareImageUpload returns an S3 form (an action URL plus fields),
     * uploadFileToS3 posts the file and yields a redirect Location, and finalizeUpload calls that
     * location. The first error at any stage ends the chain and goes to futureCallback with a null
     * result.
     */
    private void generateS3Params(final String imageEndpointUrl, final String filePath, final FutureCallback<JsonObject> futureCallback, final ProgressCallback progressCallback, final ProgressBar progressBar) {
        prepareImageUpload(imageEndpointUrl, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    futureCallback.onCompleted(e, null);
                    return;
                }

                // fields holds the signed form values that uploadFileToS3 copies into the
                // multipart body.
                JsonObject fields = result.getAsJsonObject("fields");

                JsonElement actionElement = result.get("action");
                // A missing action and an empty action are both reported as "No action returned"
                // with the full response appended.
                if (actionElement == null) {
                    futureCallback.onCompleted(new Exception("No action returned" + result), null);
                    return;
                }
                final String action = actionElement.getAsString();
                if (action.length() == 0) {
                    futureCallback.onCompleted(new Exception("No action returned" + result), null);
                    return;
                }

                // The action URL is the form's upload target; progress updates go to the caller's
                // ProgressCallback and ProgressBar.
                uploadFileToS3(result.get("action").getAsString(), filePath, fields, new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String redirectLocation) {
                        if (e != null) {
                            futureCallback.onCompleted(e, null);
                            return;
                        }

                        // A blank Location means there is nothing to finalize, so the chain stops
                        // with an error.
                        if (redirectLocation == null || redirectLocation.length() == 0) {
                            futureCallback.onCompleted(new Exception("redirectLocation is blank"), null);
                            return;
                        }

                        finalizeUpload(redirectLocation, new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // The finalize result is passed through unchanged, error and all.
                                futureCallback.onCompleted(e, result);
                            }
                        });
                    }
                }, progressCallback, progressBar);
            }
        });
    }

    /**
     * Posts {"filename":"image.png"} to the given image endpoint with the bearer token and returns
     * the server's JSON, which should contain action and fields. The filename is the same for
     * every upload.
     */
    public void prepareImageUpload(final String url, final FutureCallback<JsonObject> futureCallback) {

        JsonObject json = new JsonObject();
        json.addProperty("filename", "image.png");


        Ion.with(mContext)
                .load(url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .setJsonObjectBody(json)
                .asJsonObject()
                .withResponse()
                .setCallback(new ApiFutureCallback<JsonObject>(mContext) {
                    @Override
                    public void onComplete(Exception e, JsonObject result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                            // On error the callback receives whatever result Ion produced
                            // alongside the exception.
                            futureCallback.onCompleted(e, result);
                        } else {
                            futureCallback.onCompleted(null, result);
                        }
                    }
                });
    }

    /**
     * Posts the file as a multipart form directly to the action URL, with no Authorization header.
     * Every listed field must be present in params; otherwise get returns null and getAsString
     * throws before the request is sent.
     */
    public void uploadFileToS3(final String url,
                               final String filePath,
                               JsonObject params,
                               final FutureCallback<String> futureCallback,
                               ProgressCallback progressCallback,
                               ProgressBar progressBar) {
        Ion.with(mContext)
                .load(url)
                .uploadProgressHandler(progressCallback)
                .uploadProgressBar(progressBar)
                .setMultipartParameter("AWSAccessKeyId", params.get("AWSAccessKeyId").getAsString())
                .setMultipartParameter("bucket", params.get("bucket").getAsString())
                .setMultipartParameter("key", params.get("key").getAsString())
                .setMultipartParameter("acl", params.get("acl").getAsString())
                .setMultipartParameter("policy", params.get("policy").getAsString())
                .setMultipartParameter("signature", params.get("signature").getAsString())
                .setMultipartParameter("success_action_redirect", params.get("success_action_redirect").getAsString())
                .setMultipartParameter("Content-Type", params.get("Content-Type").getAsString())
                .setMultipartParameter("Content-Disposition", params.get("Content-Disposition").getAsString())
                .setMultipartFile("file", new File(filePath))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A transport error ends here, and the file is not considered uploaded.
                        if (e != null) {
                            futureCallback.onCompleted(e, null);
                            return;
                        }

                        // Success is judged by a Location header, which the
                        // success_action_redirect field asks for. Without it, the response body
                        // text becomes the exception message.
                        String redirectLocation = result.getHeaders().getHeaders().get("Location");
                        if (redirectLocation == null || redirectLocation.length() == 0) {
                            futureCallback.onCompleted(new Exception(result.getResult()), null);
                        } else {
                            futureCallback.onCompleted(null, redirectLocation);
                        }
                    }
                });
    }

    public void finalizeUpload(final String redirectLocation, final FutureCallback<JsonObject> futureCallback) {
        // Sends force=post as a form parameter to the redirect location with the bearer token, and
        // passes back the server's JSON.
        Ion.with(mContext)
                .load(redirectLocation)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .setBodyParameter("force", "post")
                .asJsonObject()
                .withResponse()
                .setCallback(new ApiFutureCallback<JsonObject>(mContext) {
                    @Override
                    public void onComplete(Exception e, JsonObject result, HeadersResponse response) {
                        if (e != null) {
                            Log.w(TAG, "Exception: " + e);
                        }
                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    /**
     * PATCHes the description of a thing or copy, choosing the path by runtime type. A null or
     * empty description sends an empty JSON object.
     */
    public void thingUpdate(final Thing thing, String description, final FutureCallback<JsonObject> futureCallback) {
        String url = null;
        if (thing instanceof ThingCopy) {
            url = "https://api.renvetia.com" + THING_COPY_PATH + thing.getId();
        } else if (thing != null) {
            // Reached for any non-null Thing that is not a ThingCopy; a null thing leaves the URL
            // null.
            url = "https://api.renvetia.com" + THING_PATH + thing.getId();
        }

        JsonObject json = new JsonObject();
        // TextUtils.isEmpty treats both null and "" as empty, so neither is sent.
        if (!TextUtils.isEmpty(description)) {
            json.addProperty("description", description);
        }

        // The result is passed through without updating any local model.
        Ion.with(mContext)
                .load("PATCH", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        futureCallback.onCompleted(e, result);
                    }
                });
    }

    /**
     * Only non-null fields are sent, so null leaves a field out of the PATCH while an empty string
     * is still sent. On success the returned user replaces the cached one in UserManager.
     */
    public void profileUpdate(final String firstName, final String lastName, final String location, final String bio, final FutureCallback<User> futureCallback) {
        // Always targets the current user from UserManager, with a trailing slash.
        String url = String.format("https://api.renvetia.com" + PROFILE_UPDATE, mUserManager.getUsername());

        JsonObject json = new JsonObject();
        if (firstName != null) {
            json.addProperty("first_name", firstName);
        }

        if (lastName != null) {
            json.addProperty("last_name", lastName);
        }

        if (bio != null) {
            json.addProperty("bio", bio);
        }

        if (location != null) {
            json.addProperty("location", location);
        }

        Ion.with(mContext)
                .load("PATCH", url)
                .addHeader("Authorization", "Bearer: " + mUserManager.getOAuthToken())
                .setJsonObjectBody(json)
                .as(User.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<User>(mContext) {
                    @Override
                    public void onComplete(Exception e, User result, HeadersResponse response) {
                        if (e != null) {
                            // futureCallback may be null, and every call to it is guarded.
                            if (futureCallback != null) {
                                futureCallback.onCompleted(e, null);
                            }
                            return;
                        }

                        if (result != null) {
                            // The cache is updated before the callback so that later reads through
                            // UserManager see the new profile.
                            mUserManager.updateUser(result);
                        }

                        if (futureCallback != null) {
                            futureCallback.onCompleted(null, result);
                        }
                    }
                });
    }

    public void setNewsletter(String email, String firstName, String lastName, final FutureCallback<String> futureCallback) {
        // Posts email and names as a multipart form with a fixed campaign_id of 1959. No bearer
        // token is attached, and the result is a string form of the response's success field.
        Ion.with(mContext)
           .load("https://www.vendor.example/marketo/submit")
           .setMultipartParameter("Email", email)
           .setMultipartParameter("campaign_id", "1959")
           .setMultipartParameter("FirstName", firstName)
           .setMultipartParameter("LastName", lastName)
           .asJsonObject()
           .withResponse()
           .setCallback(new FutureCallback<Response<JsonObject>>() {
               @Override
               public void onCompleted(Exception ex, Response<JsonObject> result) {
                   if (ex != null) {
                       Log.w(TAG, "Error: " + ex);
                       futureCallback.onCompleted(ex, null);
                       return;
                   }
                   // "false" is the fallback when the response has no success field.
                   String response = "false";

                   // success is passed on as its JSON text: a boolean true becomes "true", while a
                   // string "yes" becomes "\"yes\"" including the quotes.
                   if (result != null && result.getResult() != null && result.getResult().has("success")) {
                       response = result.getResult().get("success").toString();
                   }

                   futureCallback.onCompleted(null, response);
               }
           });
    }
}
