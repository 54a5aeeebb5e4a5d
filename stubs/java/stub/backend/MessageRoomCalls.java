/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the calls of the message
 * room (MessageRoomViewController). It keeps each room's messages (seeded from
 * message_room/messages.json) in memory and works the calls on them:
 *
 * - jobs/message_room {message_room_id?}: the MessageRoom screen (responses/message-room.json)
 *   with the newest PAGE_SIZE messages as its fields, the pagination of the older ones
 *   ({"before_id", "per_page", "has_more"}) and the live-message settings ("websocket_auth":
 *   channel, keys and the origin of the PubNub stand-in on this machine).
 * - message_room/create_message {message_room_id, body, attachment_id?}: keeps the user's new
 *   message (with the uploaded file named by attachment_id as its attachment) and answers
 *   {"message": <its bubble field>}. An empty message without attachment gives a 422 answer.
 * - message_room/messages {message_room_id, before_id, per_page}: the page of messages older than
 *   before_id, {"messages": [...oldest first], "pagination": {...}}.
 * - message_room/fetch {message_room_id, message_id?: [ids]}: {"message": the newest of the
 *   given messages, or the room's newest}.
 * - message_room/reply {message_room_id, body, participant_id?}: another participant (the care
 *   team, 2 by default) writes: the message is kept and its id, not its text, is published on the
 *   room's live channel ({"message_room_id", "message_id"}). Answers {"message_id"}.
 * - message_room/decrypt {message_room_id, message: <live message>}: what a live message names,
 *   {"message_room_id", "messages": [the message], "data": {}}.
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stub.pubnub.PubNubServer;

public final class MessageRoomCalls {

    /** How many messages a page (and the opened room) holds. */
    static final int PAGE_SIZE = 10;
    /** The participant id of the user (the "Member" of the room). */
    static final int MEMBER_ID = 1;
    private static final int CARE_TEAM_ID = 2;
    private static final int DEFAULT_ROOM = 1;
    private static final String SUBSCRIBE_KEY = "sub-stand-in";
    private static final String AUTH_KEY = "auth-stand-in";

    /** Messages per room, oldest first. */
    private static final Map<Integer, List<JSONObject>> ROOMS = new HashMap<>();
    private static int lastMessageId;

    private MessageRoomCalls() {
    }

    static void register() {
        BackendServer.route("jobs/message_room", request -> openRoom(roomOf(request.values)));
        BackendServer.route("message_room/create_message", MessageRoomCalls::createMessage);
        BackendServer.route("message_room/messages", MessageRoomCalls::page);
        BackendServer.route("message_room/fetch", MessageRoomCalls::fetch);
        BackendServer.route("message_room/reply", MessageRoomCalls::reply);
        BackendServer.route("message_room/decrypt", MessageRoomCalls::decrypt);
    }

    /** The live channel of a room. */
    public static String channel(int roomId) {
        return "message_room." + roomId;
    }

    private static int roomOf(JSONObject values) {
        int room = values.optInt("message_room_id", DEFAULT_ROOM);
        return room > 0 ? room : DEFAULT_ROOM;
    }

    private static List<JSONObject> room(int roomId) throws IOException, JSONException {
        List<JSONObject> messages = ROOMS.get(roomId);
        if (messages == null) {
            messages = new ArrayList<>();
            JSONArray seed = (JSONArray) BackendData.read("message_room/messages.json");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject message = new JSONObject(seed.getJSONObject(i).toString());
                message.put("message_id", ++lastMessageId);
                messages.add(message);
            }
            ROOMS.put(roomId, messages);
        }
        return messages;
    }

    private static synchronized BackendServer.Response openRoom(int roomId) throws Exception {
        JSONObject screen = ScreenActions.findScreen("MessageRoom");
        if (screen == null) {
            return BackendServer.Response.error(500, "The backend has no screen MessageRoom.");
        }
        List<JSONObject> messages = room(roomId);
        int from = Math.max(0, messages.size() - PAGE_SIZE);
        JSONArray fields = new JSONArray();
        for (JSONObject message : messages.subList(from, messages.size())) {
            fields.put(bubble(message));
        }
        screen.put("fields", fields);
        JSONObject data = screen.getJSONObject("screen_data");
        data.put("room_id", roomId);
        data.put("pagination", pagination(messages, from));
        JSONObject auth = new JSONObject();
        auth.put("channel", channel(roomId));
        auth.put("subscribe_key", SUBSCRIBE_KEY);
        auth.put("auth_key", AUTH_KEY);
        auth.put("origin", PubNubServer.start());
        auth.put("secure", false);
        data.put("websocket_auth", auth);
        JSONObject answer = new JSONObject();
        answer.put("screens", new JSONArray().put(screen));
        return BackendServer.Response.json(answer);
    }

    private static synchronized BackendServer.Response createMessage(BackendServer.Request request)
            throws Exception {
        JSONObject values = request.values;
        String body = ScreenActions.text(values, "body").trim();
        String attachmentId = ScreenActions.text(values, "attachment_id").trim();
        if (body.isEmpty() && attachmentId.isEmpty()) {
            return BackendServer.Response.error(422, "Please write a message.");
        }
        JSONObject message = new JSONObject();
        message.put("participant_id", MEMBER_ID);
        message.put("body", body);
        message.put("timestamp", now());
        if (!attachmentId.isEmpty()) {
            message.put("attachment", attachment(attachmentId, body));
        }
        add(roomOf(values), message);
        JSONObject answer = new JSONObject();
        answer.put("message", bubble(message));
        return BackendServer.Response.json(answer);
    }

    private static synchronized BackendServer.Response page(BackendServer.Request request) throws Exception {
        JSONObject values = request.values;
        List<JSONObject> messages = room(roomOf(values));
        int perPage = Math.max(1, values.optInt("per_page", PAGE_SIZE));
        int beforeId = values.optInt("before_id", Integer.MAX_VALUE);
        int end = 0;
        while (end < messages.size() && messages.get(end).getInt("message_id") < beforeId) {
            end++;
        }
        int from = Math.max(0, end - perPage);
        JSONArray page = new JSONArray();
        for (JSONObject message : messages.subList(from, end)) {
            page.put(bubble(message));
        }
        JSONObject answer = new JSONObject();
        answer.put("messages", page);
        answer.put("pagination", pagination(messages, from));
        return BackendServer.Response.json(answer);
    }

    private static synchronized BackendServer.Response fetch(BackendServer.Request request) throws Exception {
        List<JSONObject> messages = room(roomOf(request.values));
        JSONArray ids = request.values.optJSONArray("message_id");
        JSONObject found = null;
        for (JSONObject message : messages) {
            if (ids == null || contains(ids, message.getInt("message_id"))) {
                found = message;
            }
        }
        if (found == null) {
            return BackendServer.Response.error(404, "There is no such message.");
        }
        JSONObject answer = new JSONObject();
        answer.put("message", bubble(found));
        return BackendServer.Response.json(answer);
    }

    private static BackendServer.Response reply(BackendServer.Request request) throws Exception {
        JSONObject values = request.values;
        String body = ScreenActions.text(values, "body").trim();
        if (body.isEmpty()) {
            return BackendServer.Response.error(422, "Please write a message.");
        }
        int roomId = roomOf(values);
        JSONObject message = new JSONObject();
        message.put("participant_id", values.optInt("participant_id", CARE_TEAM_ID));
        message.put("body", body);
        message.put("timestamp", now());
        synchronized (MessageRoomCalls.class) {
            add(roomId, message);
        }
        JSONObject live = new JSONObject();
        live.put("message_room_id", roomId);
        live.put("message_id", message.getInt("message_id"));
        PubNubServer.start();
        PubNubServer.publish(channel(roomId), live);
        JSONObject answer = new JSONObject();
        answer.put("message_id", message.getInt("message_id"));
        return BackendServer.Response.json(answer);
    }

    private static synchronized BackendServer.Response decrypt(BackendServer.Request request) throws Exception {
        JSONObject live = request.values.optJSONObject("message");
        if (live == null) {
            return BackendServer.Response.error(422, "No live message was sent.");
        }
        int roomId = live.optInt("message_room_id", roomOf(request.values));
        int messageId = live.optInt("message_id", -1);
        JSONArray found = new JSONArray();
        for (JSONObject message : room(roomId)) {
            if (message.getInt("message_id") == messageId) {
                found.put(bubble(message));
            }
        }
        if (found.length() == 0) {
            return BackendServer.Response.error(404, "There is no message " + messageId + ".");
        }
        JSONObject answer = new JSONObject();
        answer.put("message_room_id", roomId);
        answer.put("messages", found);
        answer.put("data", new JSONObject());
        return BackendServer.Response.json(answer);
    }

    private static void add(int roomId, JSONObject message) throws IOException, JSONException {
        List<JSONObject> messages = room(roomId);
        message.put("message_id", ++lastMessageId);
        messages.add(message);
    }

    /** The pagination of the messages older than index from. */
    private static JSONObject pagination(List<JSONObject> messages, int from) throws JSONException {
        JSONObject pagination = new JSONObject();
        pagination.put("per_page", PAGE_SIZE);
        pagination.put("has_more", from > 0);
        if (from < messages.size()) {
            pagination.put("before_id", messages.get(from).getInt("message_id"));
        }
        return pagination;
    }

    /** The bubble field of a message, in its sender's palette (the room's screen data has the palettes). */
    private static JSONObject bubble(JSONObject message) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("message_id", message.getInt("message_id"));
        data.put("participant_id", message.getInt("participant_id"));
        data.put("timestamp", message.optString("timestamp"));
        if (message.has("attachment")) {
            data.put("attachment", message.get("attachment"));
        }
        data.put("paletteId", message.getInt("participant_id") == MEMBER_ID ? "memberMessage" : "careTeamMessage");
        JSONObject field = new JSONObject();
        field.put("name", "message_" + message.getInt("message_id"));
        field.put("type", "messageRoomBubble");
        field.put("text", message.optString("body"));
        if (message.getInt("participant_id") == MEMBER_ID) {
            field.put("params", "TDFieldOptionRight");
        }
        field.put("data", data);
        return field;
    }

    /** The attachment of an uploaded file: an image, or a document by its extension. */
    private static JSONObject attachment(String uuid, String description) throws JSONException {
        JSONObject upload = null;
        for (JSONObject record : BackendStore.records(PhotosCalls.UPLOADS)) {
            if (uuid.equals(record.optString("uuid"))) {
                upload = record;
            }
        }
        String extension = upload != null ? upload.optString("extension", "jpg") : "jpg";
        String lower = extension.toLowerCase(Locale.US);
        boolean image = lower.equals("jpg") || lower.equals("jpeg") || lower.equals("png") || lower.equals("gif");
        JSONObject attachment = new JSONObject();
        attachment.put("uuid", uuid);
        attachment.put("type", image ? "image" : "document");
        attachment.put("extension", lower);
        attachment.put("description", description);
        attachment.put("url", "photo_uploads/" + uuid);
        if (upload != null && upload.has("file_size")) {
            attachment.put("file_size", upload.optLong("file_size"));
        }
        return attachment;
    }

    private static boolean contains(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optInt(i, -1) == id) {
                return true;
            }
        }
        return false;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
