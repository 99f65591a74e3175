/*
 * Frames and decodes a printer connection's inbound byte stream for Apache MINA, and encodes
 * outbound messages as JSON. The decoder switches between brace-delimited JSON-RPC messages and
 * binary camera frames. A JSON message whose method is camera_frame puts it in raw mode, where a
 * 16-byte header of four ints and then the image bytes are read and turned into a Bitmap for the
 * active printer client. Every other complete JSON message is parsed into an RPCResponseHolder by
 * a custom Gson adapter, which may also send LocalBroadcastManager intents or update
 * PrinterManager state based on method and id; the holder is then written to the decoder output.
 * The factory builds one encoder and one decoder and returns them for every session, so the
 * decoder's stream state is shared by all sessions.
 */
package com.quadanor.api.printing.codec;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.quadanor.api.printing.EncryptedPrinterClient;
import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.DeferredWifiResponse;
import com.quadanor.api.printing.model.NetworkResponse;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterStatsResponse;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.api.printing.model.RPCResponseHolder;
import com.quadanor.api.printing.model.ReflectorResponse;
import com.quadanor.api.printing.model.ScanSsidsResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class PrinterClientCodecFactory implements ProtocolCodecFactory {

	/**
	 * Names for the decoder's local broadcasts: constants prefixed BROADCAST_ are Intent actions,
	 * and the others are extra keys placed on those intents.
	 */
	public static final String BROADCAST_SSID_SCAN_RESULTS = "broadcat_scan_ssid_results";
	public static final String GET_SSID_SCAN_RESULTS = "get_ssid_scan";
	public static final String CURRENT_Z_AXIS_OFFSET = "current_z_offset";
	public static final String MAX_Z_AXIS_OFFSET = "max_z_offset";
	public static final String BROADCAST_NET_DATA = "Send Net Data";
	public static final String BROADCAST_TOOLHEAD_DATA = "Send Toolhead Data";
	public static final String BROADCAST_Z_OFFSET = "Send Z Offset";
	public static final String BROADCAST_AVAILABLE_Z_OFFSET = "Send Available Z Offset Adjustment";
	public static final String BROADCAST_REFLECTOR_DATA = "Send Reflector Data";
	public static final String BROADCAST_PROCESS_ERROR = "Send Process Error Data";
	public static final String BROADCAST_ONE_TIME_TOKEN = "broadcast_one_time_token";
	public static final String BROADCAST_DEFERRED_WIFI_RESULT = "broadcast_deferred_Wifi_result";
	public static final String DEFERRED_WIFI_RESULT = "get_ssid_scan";
	public static final String ONE_TIME_TOKEN = "one_time_token";
	public static final String BROADCAST_Z_CALIBRATION_STATUS = "send_z_calibration_status";
	public static final String BROADCAST_Z_CALIBRATION_ROUTINE_AVAILABLE = "z_routine_available";
	public static final String HAS_Z_CALIBRATION_ROUTINE = "has_routine";
	public static final String Z_CALIBRATION_STATUS = "z_calibration_status";

	/**
	 * Created once in the constructor and returned unchanged by the getters, so every session gets
	 * these same instances.
	 */
	private ProtocolEncoder encoder;
	private JSONDecoder decoder;
	
	private static final String TAG = PrinterClientCodecFactory.class.getSimpleName();
	
	public PrinterClientCodecFactory() {
		encoder = new JSONEncoder();
		decoder = new JSONDecoder();
	}
	
	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
	
	/**
	 * Relies on CumulativeProtocolDecoder: returning false keeps unread bytes and waits for more
	 * data, while returning true makes the base class call doDecode again while bytes remain.
	 * Returning true also requires that the buffer position has moved.
	 */
	public static class JSONDecoder extends CumulativeProtocolDecoder {

		/**
		 * Lets boolean fields accept JSON booleans, null, integers or strings; writing emits a
		 * plain JSON boolean or null.
		 */
		private static final TypeAdapter<Boolean> booleanAsIntAdapter = new TypeAdapter<Boolean>() {
			@Override 
			public void write(JsonWriter out, Boolean value) throws IOException {
				if (value == null) {
					out.nullValue();
				} else {
					out.value(value);
				}
			}

			@Override
			public Boolean read(JsonReader in) throws IOException {
				JsonToken peek = in.peek();
				switch (peek) {
				case BOOLEAN:
					return in.nextBoolean();
				case NULL:
					in.nextNull();
					return null;
				case NUMBER:
					// Any nonzero integer is true, e.g. 0 gives false and 2 gives true; nextInt
					// throws for a number that is not an integer.
					return in.nextInt() != 0;
				case STRING:
					// Boolean.parseBoolean ignores case, so "TRUE" gives true and "1" or "yes"
					// give false.
					return Boolean.parseBoolean(in.nextString());
				default:
					throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
				}
			}
		};
		private final Gson gson;

		public enum DataStreamState {
			kDataStreamStateNotSet,
			kDataStreamStateJSON,
			kDataStreamStateRaw
		}

		/**
		 * Which kind of data the next bytes belong to; it persists across doDecode calls so a
		 * message split over several reads continues in the right mode.
		 */
		DataStreamState dataStreamState = DataStreamState.kDataStreamStateNotSet;
		/**
		 * Image payload bytes still to be read, i.e. the header's size field minus the 16 header
		 * bytes.
		 */
		int dataStreamRemainingBytes;

		/**
		 * Collects either the partial JSON text or the image payload; it is replaced after each
		 * complete message or frame.
		 */
		ByteArrayOutputStream outStream;
		/**
		 * Count of '{' minus '}' bytes seen in the current JSON message; the message is complete
		 * when it returns to zero. Every brace byte counts, wherever it appears.
		 */
		int jsonBracketCounter = 0;

		/**
		 * Values from the 16-byte frame header; format 1 is handled as YUY2 and format 2 as JPEG.
		 */
		int cameraImageWidth;
		int cameraImageHeight;
		int cameraImageFormat;

		int rawDataSize;
		/**
		 * In raw mode, false means the next 16 bytes are a frame header; true means payload bytes
		 * are being collected.
		 */
		boolean readingImageData;

		protected JSONDecoder() {
			Log.d(TAG,"JSON decoder running on data");
			GsonBuilder builder = new GsonBuilder();
			// Maps Java camelCase fields to lower_case_with_underscores JSON keys, e.g. a field
			// machineName reads the key "machine_name".
			builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
			builder.registerTypeAdapterFactory(new TypeAdapterFactory() {

				@Override
				public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
					// Returning null makes Gson fall back to its other factories, so only
					// RPCResponseHolder and its subtypes get the adapter below.
					if (!RPCResponseHolder.class.isAssignableFrom(type.getRawType())) {
						return null; // this factory only cares about RPCResponseHolder types
					}
					// getDelegateAdapter skips this factory, so these adapters deserialize with
					// Gson's normal reflection instead of recursing back into this one.
					final TypeAdapter<RPCResponseHolder> defaultAdapter 
					= (TypeAdapter<RPCResponseHolder>) gson.getDelegateAdapter(this, 
							TypeToken.get(RPCResponseHolder.class));

					final TypeAdapter<NetworkResponse> networkAdapter 
					= (TypeAdapter<NetworkResponse>) gson.getDelegateAdapter(this, 
							TypeToken.get(NetworkResponse.class));

					gson.getDelegateAdapter(this, TypeToken.get(PrinterStatsResponse.class));
					
					final TypeAdapter<ReflectorResponse> reflectorAdapter
					= (TypeAdapter<ReflectorResponse>) gson.getDelegateAdapter(this, 
							TypeToken.get(ReflectorResponse.class));
					
					final TypeAdapter<PrinterSystemNotification> notificationAdapter 
					= (TypeAdapter<PrinterSystemNotification>) gson.getDelegateAdapter(this, 
							TypeToken.get(PrinterSystemNotification.class));
					
					final TypeAdapter<PrinterStateNotification> stateNotificationAdapter 
					= (TypeAdapter<PrinterStateNotification>) gson.getDelegateAdapter(this, 
							TypeToken.get(PrinterStateNotification.class));
					
					final TypeAdapter<ScanSsidsResponse> scanSsidAdapter 
					= (TypeAdapter<ScanSsidsResponse>) gson.getDelegateAdapter(this, 
							TypeToken.get(ScanSsidsResponse.class));
					
					final TypeAdapter<DeferredWifiResponse> deferredWifiAdapter 
					= (TypeAdapter<DeferredWifiResponse>) gson.getDelegateAdapter(this, 
							TypeToken.get(DeferredWifiResponse.class));
					
					final TypeAdapter<EncryptedPrinterClient.OneTimeToken> oneTimeTokenAdapter 
					= (TypeAdapter<EncryptedPrinterClient.OneTimeToken>) gson.getDelegateAdapter(this, 
							TypeToken.get(EncryptedPrinterClient.OneTimeToken.class));
					
					// Reads any JSON value as a tree, so the message can be deserialized several
					// times below.
					final TypeAdapter<JsonElement> elementAdapter 
					= gson.getAdapter(JsonElement.class);

					return 
							(TypeAdapter<T>) new TypeAdapter<RPCResponseHolder>() {
						@Override 
						public void write(JsonWriter out, RPCResponseHolder value) throws IOException {
							defaultAdapter.write(out, value);
						}

						@Override
						public RPCResponseHolder read(JsonReader in) throws IOException {
							// The whole message is read into a tree first; the base holder fields
							// come from the default adapter, and sections of the same tree are
							// then deserialized into response types.
							JsonElement tree = elementAdapter.read(in);
							JsonObject obj = tree.getAsJsonObject();
							RPCResponseHolder ret = defaultAdapter.fromJsonTree(obj);
							boolean hasError = false;
							int errorCode = -1;

							// The map is used only to test for a top-level "error" key.
							HashMap<String, JsonObject> responseMap 
							= gson.fromJson(obj,
									new TypeToken<HashMap<String, JsonObject>>()
									{}.getType());
							// An error response skips all method and id dispatch below; only the
							// error object is attached to the holder.
							if (responseMap.containsKey("error")) {
								ret.setError(responseMap.get("error"));
								Log.d(TAG, "Its error: " + ret.toString());
							} else {
								
								if (ret != null && ret.method != null) {
									if (ret.method.equals("system_notification")) {
										// System notifications carry their data in params.info,
										// which becomes a PrinterSystemNotification.
										JsonObject info = obj.getAsJsonObject("params").getAsJsonObject("info");
										if (info != null && info.has("toolheads")) {
											JsonElement toolheadElement = info.get("toolheads");
											Log.d(TAG,"Has toolheads: " + info.has("toolheads"));
											JsonObject toolheadObject = toolheadElement.getAsJsonObject();
		                                    if (toolheadObject != null && toolheadObject.has("extruder")) {
		                                        JsonArray extruders = toolheadObject.get("extruder").getAsJsonArray();
		                                        if (extruders != null) {
		                                            // Only the first extruder is checked; its "error"
		                                            // value is rewrapped as {"error": value} on the
		                                            // holder and also read as an int code.
		                                            JsonObject firstExtruder = extruders.get(0).getAsJsonObject();
		                                            if (firstExtruder != null
		                                                    && firstExtruder.has("error")) {
		                                                hasError = true;
		                                                JsonObject errorObject = new JsonObject();
		                                                errorObject.add("error",
		                                                        firstExtruder.get("error"));
		                                                errorCode = firstExtruder.get("error").getAsInt();
		                                                ret.setError(errorObject);
		                                            }
		                                        }
                                            }
										}
										ret.printerResponse = notificationAdapter.fromJsonTree(obj.getAsJsonObject("params").getAsJsonObject("info"));

                                        // The code is copied onto the notification after
                                        // deserialization, since the adapter output would not
                                        // carry it.
                                        if (hasError) ret.printerResponse.setResponseError(errorCode);
									} else if (ret.method.equals("state_notification")) {
										// State notifications come from params.info as
										// PrinterStateNotification and are then used through the
										// PrinterNotification type.
										ret.printerResponse = stateNotificationAdapter.fromJsonTree(obj.getAsJsonObject("params").getAsJsonObject("info"));
										if (null != ret.printerResponse) {
											PrinterNotification state = (PrinterNotification) ret.printerResponse;
											// When the loading-print-tool status reaches
											// kStepDone, the notification's error message is
											// broadcast under BROADCAST_PROCESS_ERROR.
											if (Printer.PrinterStatus.kLoadingPrintTool == state.getPrinterStatus() &&
													Printer.ProcessStep.kStepDone == state.getProcessStep()) {
												Context context = PrinterManager.getInstance().getActivePrinterClient().getContext();
												if (context != null) {
													LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
													Intent intent = new Intent(BROADCAST_PROCESS_ERROR);
													intent.putExtra("error", state.getErrorMessage());
													manager.sendBroadcast(intent);
												}
											}
											// When Z calibration reaches kStepDone, its completion
											// flag is broadcast under
											// BROADCAST_Z_CALIBRATION_STATUS.
											if (Printer.PrinterStatus.kZCalibrationProcess == state.getPrinterStatus() &&
													Printer.ProcessStep.kStepDone == state.getProcessStep()) {
												Context context = PrinterManager.getInstance().getActivePrinterClient().getContext();
												if (context != null) {
													LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
													Intent intent = new Intent(BROADCAST_Z_CALIBRATION_STATUS);
													intent.putExtra(Z_CALIBRATION_STATUS,state.isZCalibrationComplete());
													manager.sendBroadcast(intent);
												}
											}
										}
									}
								}
								// Id-based dispatch runs only when no notification was built
								// above, i.e. for replies to requests rather than pushed
								// notifications.
								if (ret.printerResponse == null) {
									if (obj.has("result")) {
										JsonElement result = obj.get("result");
										// Each case matches the id of a request this client sends;
										// most read the "result" member and broadcast it through
										// the active client's Context, skipping the broadcast when
										// that Context is null.
										switch(ret.id) { //Add in support for additional responses here
										// Id 123 triggers a follow-up system information request
										// on the current printer client, if one exists.
										case 123: {
											PrinterClient client = PrinterManager.getInstance().getPrinterClient();
											if (null != client) {
												client.sendGetSystemInformationCommand();
											}
											break;
										}
										// Network details from "result" are sent as a
										// NetworkResponse extra under "network_response_data".
										case 65532:
											Context context = PrinterManager.getInstance().getActivePrinterClient().getContext();
											if (context != null) {
												NetworkResponse holder = networkAdapter.fromJsonTree(result);
												LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
												Intent intent = new Intent(BROADCAST_NET_DATA);
												intent.putExtra("network_response_data", holder);
												manager.sendBroadcast(intent);
											}
											break;
										// Ids 65533 and 65534 only switch PrinterManager's
										// camera-running flag on and off.
										case 65533:
											PrinterManager.getInstance().setCameraRunning(true);
											Log.d(TAG,"CAMERA IS ON");
											break;
										case 65534:
											PrinterManager.getInstance().setCameraRunning(false);
											Log.d(TAG,"CAMERA IS OFF");
											break;
										case 65537:
											// The offset is passed on as a string, whether the
											// JSON held a number or a string.
											String retractOffset = obj.getAsJsonPrimitive("result").getAsString();
											Context offsetContext = PrinterManager.getInstance().getActivePrinterClient().getContext();
											if (offsetContext != null) {
												LocalBroadcastManager manager = LocalBroadcastManager.getInstance(offsetContext);
												Intent intent = new Intent(BROADCAST_Z_OFFSET);
												intent.putExtra(CURRENT_Z_AXIS_OFFSET, retractOffset);
												manager.sendBroadcast(intent);
											}
											break;
										case 65538:
											String maxOffset = obj.getAsJsonPrimitive("result").getAsString();
											Context zMaxContext = PrinterManager.getInstance().getActivePrinterClient().getContext();
											if (zMaxContext != null) {
												LocalBroadcastManager manager = LocalBroadcastManager.getInstance(zMaxContext);
												Intent intent = new Intent(BROADCAST_AVAILABLE_Z_OFFSET);
												intent.putExtra(MAX_Z_AXIS_OFFSET, maxOffset);
												manager.sendBroadcast(intent);
											}
											break;
										case 65541:
											// The result must be a JSON primitive; it becomes the
											// HAS_Z_CALIBRATION_ROUTINE extra.
											Boolean hasRoutine = obj.getAsJsonPrimitive("result").getAsBoolean();
											Context hasRoutineContext = PrinterManager.getInstance().getActivePrinterClient().getContext();
											if (hasRoutineContext != null) {
												LocalBroadcastManager manager = LocalBroadcastManager.getInstance(hasRoutineContext);
												Intent intent = new Intent(BROADCAST_Z_CALIBRATION_ROUTINE_AVAILABLE);
												intent.putExtra(HAS_Z_CALIBRATION_ROUTINE,hasRoutine);
												manager.sendBroadcast(intent);
											}
											break;
										case 65542:
											// Unlike the other cases, this one and the
											// one-time-token case take their Context from the
											// encrypted printer client.
											Context scanSsidContext = PrinterManager.getInstance().getEncryptedPrinterClient().getContext();
											if (scanSsidContext != null) {
												// The scan response is deserialized from the whole
												// message, not just "result".
												ScanSsidsResponse scanResponses = scanSsidAdapter.fromJson(obj.toString());
												LocalBroadcastManager manager = LocalBroadcastManager.getInstance(scanSsidContext);
												Intent intent = new Intent(BROADCAST_SSID_SCAN_RESULTS);
												intent.putExtra(GET_SSID_SCAN_RESULTS, scanResponses);
												manager.sendBroadcast(intent);
											}
											break;
										// A result object with "machine_name" is kept as the
										// holder's printerResponse and also broadcasts toolhead
										// presence and temperature.
										case 65536:
											if (result != null && result.isJsonObject()
													&& ((JsonObject)result).has("machine_name")) {
												ret.printerResponse = notificationAdapter.fromJsonTree(obj.getAsJsonObject("result"));
												Context availableContext = PrinterManager.getInstance().getActivePrinterClient().getContext();
												if (availableContext != null) {
													LocalBroadcastManager manager = LocalBroadcastManager.getInstance(availableContext);
													Intent intent = new Intent(BROADCAST_TOOLHEAD_DATA);
													intent.putExtra("toolhead_data",
															((PrinterNotification) ret.printerResponse).isToolheadPresent());
													intent.putExtra("toolhead_temp",
															((PrinterNotification) ret.printerResponse).getTemperature());
													manager.sendBroadcast(intent);
												}
											}
											break;
										// Reflector data from "result" is broadcast as a
										// ReflectorResponse extra under "reflector_response_data".
										case 65530:
											Context reflectorContext = PrinterManager.getInstance().getActivePrinterClient().getContext();
											if (reflectorContext != null) {
												ReflectorResponse response = reflectorAdapter.fromJsonTree(result);
												LocalBroadcastManager manager = LocalBroadcastManager.getInstance(reflectorContext);
												Intent intent = new Intent(BROADCAST_REFLECTOR_DATA);
												intent.putExtra("reflector_response_data", response);
												manager.sendBroadcast(intent);
											}
											break;
										// Only the token string, not the OneTimeToken object, goes
										// into the broadcast.
										case 65546:
											Context tokenContext = PrinterManager.getInstance().getEncryptedPrinterClient().getContext();
											if (tokenContext != null) {
												EncryptedPrinterClient.OneTimeToken token = oneTimeTokenAdapter.fromJsonTree(result);
												LocalBroadcastManager manager = LocalBroadcastManager.getInstance(tokenContext);
												Intent intent = new Intent(BROADCAST_ONE_TIME_TOKEN);
												intent.putExtra(ONE_TIME_TOKEN, token.getToken());
												manager.sendBroadcast(intent);
											}
											break;
										// Other ids still yield a system notification when the
										// result object carries "machine_name"; otherwise
										// printerResponse stays null.
										default:
											if (result != null && result.isJsonObject() 
													&& ((JsonObject)result).has("machine_name")) {
												ret.printerResponse = notificationAdapter.fromJsonTree(obj.getAsJsonObject("result"));
											}
											break;
										}
									} else if (obj.has("id")) {
                                        // With an id but no result, only id 65544 is acted on; any
                                        // exception here is logged and swallowed, so the holder is
                                        // still returned.
                                        try {
                                            int id = obj.get("id").getAsInt();
                                            switch(id){
                                                case 65544:
                                                Context deferredContext = PrinterManager.getInstance().getActivePrinterClient().getContext();
                                                if (deferredContext != null) {

                                                    DeferredWifiResponse response = deferredWifiAdapter.fromJsonTree(obj.get("error"));
                                                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(deferredContext);
                                                    Intent intent = new Intent(BROADCAST_DEFERRED_WIFI_RESULT);
                                                    intent.putExtra(DEFERRED_WIFI_RESULT, response);
                                                    manager.sendBroadcast(intent);
                                                }
                                                break;
                                                default:
                                                break;
                                            }
                                        } catch (Exception e) {
                                            Log.d(TAG, "Exception"+ e);
                                        }
                                    }
								}	
							}
							// The holder is returned in every path that does not throw; the caller
							// decides whether to forward it.
							return ret;
						}
					}.nullSafe();
				}});

			// Registered for both the boxed and primitive type so every boolean field uses the
			// lenient reader.
			builder.registerTypeAdapter(Boolean.class,booleanAsIntAdapter);
			builder.registerTypeAdapter(boolean.class, booleanAsIntAdapter);
			gson = builder.create();
		}

		/**
		 * Returns true after consuming a complete message or frame section so the base class calls
		 * it again for any remaining bytes, and false when more bytes are needed.
		 */
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {

			//Check if we have a camera stream packet
			switch (dataStreamState) {
			case kDataStreamStateNotSet: {
				// Peeks at the current byte without moving the position, so the brace scan below
				// still sees the opening '{' (0x7B).
				byte followingByte = in.get(in.position());
				if (0x7B == followingByte) {
					outStream = new ByteArrayOutputStream ();
					dataStreamState = DataStreamState.kDataStreamStateJSON;
					// Stops right after the brace that closes the message, so bytes of a following
					// message stay in the buffer for the next call.
					for (int i = in.position(); i < in.limit(); i ++) {
						byte byteData = in.get();
						outStream.write(byteData);
						if (0x7B == byteData)
							jsonBracketCounter ++;
						else if (0x7D == byteData) {
							jsonBracketCounter --;
							if(0 == jsonBracketCounter)
								break;
						}
					}

					// If the counter is still above zero the message is incomplete; state stays
					// JSON and later reads keep appending.
					if (0 == jsonBracketCounter) {
						try {
							String resultString = outStream.toString();
							RPCResponseHolder holder = gson.fromJson(resultString,RPCResponseHolder.class);
							// The text is cleared before inspecting the result so the next message
							// starts with an empty buffer.
							outStream = new ByteArrayOutputStream ();
							// A camera_frame message is not emitted; it only announces that a
							// binary header and image follow.
							if (null != holder.method && holder.method.equals("camera_frame")) { //Start of Camera Packet
								dataStreamState = DataStreamState.kDataStreamStateRaw;
								return true;
							} else {
								dataStreamState = DataStreamState.kDataStreamStateNotSet;
								out.write(holder);
							}
						} catch (JsonSyntaxException e) {
							Log.e(TAG,"got JSONException " + e);
							outStream = new ByteArrayOutputStream ();
							dataStreamState = DataStreamState.kDataStreamStateNotSet;
						}

						// If bytes remain, returning true makes the base class invoke doDecode
						// again; otherwise false waits for more data.
						if (in.position() < in.limit()) {
							return true;
						}
					}   
				} else {
					// A non-'{' byte with no partial data is read as a frame header; more than 16
					// bytes must be available.
					if (outStream.size() == 0) {
						if (in.position() < (in.limit() - 16)) {
							rawDataSize = in.getInt();
							cameraImageWidth = in.getInt();
							cameraImageHeight = in.getInt();
							cameraImageFormat = in.getInt();
 
							// The header's size field includes the header itself, e.g. a size of
							// 1016 leaves 1000 payload bytes.
							dataStreamRemainingBytes = rawDataSize - 16;
							if (0x01 == cameraImageFormat || 2 == cameraImageFormat) {
								dataStreamState = DataStreamState.kDataStreamStateRaw;
								readingImageData = true;
								outStream = new ByteArrayOutputStream();
								return true;
							}
						}
					}
				}
			} break;
			// Continues a JSON message that did not fit in an earlier read, appending bytes and
			// updating the same brace counter.
			case kDataStreamStateJSON:  {

				for (int i = 0; i < in.limit(); i ++) {
					byte byteData = in.get();
					
					outStream.write(byteData);
					if (0x7B == byteData)
						jsonBracketCounter ++;
					else if (0x7D == byteData) {
						jsonBracketCounter --;
						if(0 == jsonBracketCounter)
							break;
					}
				}

				if (0 == jsonBracketCounter) {
					try {
						String resultString = outStream.toString();
						
						RPCResponseHolder holder = gson.fromJson(resultString,RPCResponseHolder.class);
						outStream = new ByteArrayOutputStream ();
						if (holder.method!=null && holder.method.equals("camera_frame") ) { //Start of Camera Packet
							dataStreamState = DataStreamState.kDataStreamStateRaw;
							return true;
						}
						else {
							dataStreamState = DataStreamState.kDataStreamStateNotSet;
                            out.write(holder);
						}
					} catch (JsonSyntaxException e) {
						// A parse failure here is only logged; the state is not changed.
						Log.e(TAG,"got JSONException " + e);
					}

					if (in.position() < in.limit()) {
						return true;
					}
				}
			} break;
			// Entered after a camera_frame message; first reads the header, then collects exactly
			// the announced payload.
			case kDataStreamStateRaw: {
				if (readingImageData) {

					if (dataStreamRemainingBytes > 0) {
						if (in.position() < in.limit()) {

							InputStream myStream = in.asInputStream();
							byte [] bytes;
							// Copies no more than what is left of the frame, e.g. 1000 remaining
							// with 600 available copies 600 and leaves 400 for later; reading
							// through the stream advances the buffer position.
							if (dataStreamRemainingBytes > (in.limit() - in.position()))
								bytes = new byte [in.limit() - in.position()];
							else
								bytes = new byte [dataStreamRemainingBytes];
							int bytesRead = myStream.read(bytes, 0, bytes.length);
							outStream.write(bytes, 0, bytesRead);
							dataStreamRemainingBytes -= bytesRead;
						}
					}

					// When the payload is complete the decoder returns to looking for JSON or a
					// header before converting the image.
					if (dataStreamRemainingBytes <= 0) {
						dataStreamRemainingBytes = 0;
						readingImageData = false;
						dataStreamState = DataStreamState.kDataStreamStateNotSet;
						if (0x01 == cameraImageFormat) { //YUV image
							// YUV frames larger than 153600 bytes are logged and dropped rather
							// than converted.
							if (outStream.size() > 307200/2) {
								Log.e(TAG,"GOT AN BIG IMAGE>" + outStream.size() + ", imageWidth = "+ cameraImageWidth + ", imageHeight = "+ cameraImageHeight + ", image format = "+ cameraImageFormat);
							} else {
								convertImageDataToBitmap();
							}
						}
						else if (2 == cameraImageFormat) { //Jpeg image
							convertImageDataToBitmap();
						}

						// The buffer is replaced after conversion so the next frame starts empty.
						outStream = new ByteArrayOutputStream ();
						return true;
					}
				}
				else {
					// Header path in raw mode: it reads the four ints once more than 16 bytes are
					// present, and payload collection starts only for formats 1 and 2.
					if ( outStream.size() == 0 ) {
						if (in.position() < (in.limit() - 16)) {
							rawDataSize = in.getInt();
							cameraImageWidth = in.getInt();
							cameraImageHeight = in.getInt();
							cameraImageFormat = in.getInt();
 
							dataStreamRemainingBytes = rawDataSize -16;

							if (0x01 == cameraImageFormat || 2 == cameraImageFormat) {
								readingImageData = true;
								outStream = new ByteArrayOutputStream ();
							}
							return true;
						}
					}
				}
			} break;
			}

			// Reached when a message or frame is incomplete or no header could be read, so the
			// base class waits for more bytes.
			return false;
		}

		/**
		 * Turns the collected payload into a Bitmap based on the header format and stores it as
		 * the active client's latest camera image.
		 */
		public void convertImageDataToBitmap() {
			if (0x01 == cameraImageFormat) { //YUV image

				// YUY2 carries 2 bytes per pixel
				long expectedSize = (long) cameraImageWidth * (long) cameraImageHeight * 2L;
				// YUY2 uses 2 bytes per pixel, so 100x50 needs 10000 bytes; the multiply is done
				// in long to avoid int overflow, and frames with bad dimensions or too few bytes
				// are logged and skipped.
				if (cameraImageWidth <= 0 || cameraImageHeight <= 0 || outStream.size() < expectedSize) {
					Log.e(TAG, "Invalid YUV image, size = " + outStream.size() + ", imageWidth = " + cameraImageWidth + ", imageHeight = " + cameraImageHeight);
					return;
				}

				//Create Bitmap
				YuvImage yuvImage = new YuvImage(outStream.toByteArray(), ImageFormat.YUY2,cameraImageWidth,cameraImageHeight, null);
				// The YUY2 bytes are compressed to a quality-100 JPEG in memory and decoded again,
				// which yields a Bitmap from raw YUV data.
				ByteArrayOutputStream imgOutStream = new ByteArrayOutputStream ();
				// Convert to Bitmap
				yuvImage.compressToJpeg(new Rect(0, 0, cameraImageWidth, cameraImageHeight), 100, imgOutStream);
				byte[] bytes = imgOutStream.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// Rotate Bitmap on Replicator Z18
				try {
					// Rotated -90 degrees when the default printer's machine type matches
					// kReplicatorZ18; any failure, including running out of memory, is logged and
					// the unrotated bitmap is kept.
					if (PrinterManager.getInstance().getDefaultPrinter().getMachineType().equals(Printer.PrinterTypeID.kReplicatorZ18.toString())) {
						Matrix mat = new Matrix();
						mat.postRotate(-90);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), mat, true);
					}
				} catch (OutOfMemoryError e) {
					Log.e(TAG,"Out of memory error converting image to z18");
				} catch (Exception e) {
					Log.e(TAG,"Error trying to convert image for z18");
				}

				// The stored bitmap is replaced by each new frame.
				PrinterManager.getInstance().getActivePrinterClient().setLatestCameraBitmap(bitmap);
			}
			else if (2 == cameraImageFormat) { //Jpeg image
				// JPEG payloads are decoded directly; BitmapFactory returns null for bytes it
				// cannot decode, and that result is still stored below.
				byte[] jpeg = outStream.toByteArray();
				Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				// Rotate Bitmap on Replicator Z18
				try {
					if (PrinterManager.getInstance().getDefaultPrinter().getMachineType().equals(Printer.PrinterTypeID.kReplicatorZ18.toString())) {
						Matrix mat = new Matrix();
						mat.postRotate(-90);
						image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
								image.getHeight(), mat, true);
					}
				} catch (OutOfMemoryError e) {
					Log.e(TAG,"Out of memory error converting image to z18");
				} catch (Exception e) {
					Log.e(TAG,"Error trying to convert image for z18");
				}

				PrinterManager.getInstance().getActivePrinterClient().setLatestCameraBitmap(image);
			}
			else {
				Log.e(TAG, "CAMERA IMAGE FORMAT " + cameraImageFormat + " NOT SUPPORTED YET");
			}
		}
	}
	/**
	 * Serializes each outgoing message object to JSON text and writes it as bytes with no
	 * delimiter added; it keeps no state.
	 */
	public static class JSONEncoder implements ProtocolEncoder {

		@Override
		public void encode(IoSession session, Object message,
				ProtocolEncoderOutput out) throws Exception {
			Log.d(TAG, "encode " + message);
			// A plain Gson is used, so field names are written as declared, without the decoder's
			// underscore naming or boolean adapter.
			String json = new Gson().toJson(message);
			// The character count is only the starting capacity; auto-expand grows the buffer when
			// the encoded bytes are longer, e.g. multi-byte characters.
			IoBuffer buf = IoBuffer.allocate(json.length(), false);
			buf.setAutoExpand(true);
			buf.putString(json, Charset.defaultCharset().newEncoder());
			// Flip sets the limit to the written length and the position to zero so the output
			// reads the JSON bytes from the start.
			buf.flip();
			out.write(buf);
		}

		@Override
		public void dispose(IoSession session) throws Exception {
		}

	}
}
