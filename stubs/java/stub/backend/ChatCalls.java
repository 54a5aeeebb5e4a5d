/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the calls of the chat screen
 * (ChatViewController), whose prompt sends typed or spoken text.
 *
 * - jobs/chat: the Chat screen (responses/chat.json), see actions/85-chat.json.
 * - chat/message {message}: keeps the user's message in the BackendStore collection
 *   "chat_messages" ({"from": "user", "text"}) and answers the assistant's reply, also kept there
 *   ({"from": "assistant", "text"}), as {"message": <its bubble field>}. The reply repeats what it
 *   was told and counts the user's messages so far. An empty message gives a 422 answer.
 */
package stub.backend;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatCalls {

    private static final String COLLECTION = "chat_messages";

    private ChatCalls() {
    }

    static void register() {
        BackendServer.route("chat/message", ChatCalls::message);
    }

    private static synchronized BackendServer.Response message(BackendServer.Request request) throws JSONException {
        String text = ScreenActions.text(request.values, "message").trim();
        if (text.isEmpty()) {
            return BackendServer.Response.error(422, "Please say or type a message.");
        }
        BackendStore.add(COLLECTION, new JSONObject().put("from", "user").put("text", text));
        int asked = 0;
        for (JSONObject record : BackendStore.records(COLLECTION)) {
            if ("user".equals(record.optString("from"))) {
                asked++;
            }
        }
        String reply = "You said: \"" + text + "\" (message " + asked + ").";
        int number = BackendStore.add(COLLECTION, new JSONObject().put("from", "assistant").put("text", reply));
        JSONObject field = new JSONObject();
        field.put("name", "chat_reply_" + number);
        field.put("type", "messageRoomBubble");
        field.put("text", reply);
        field.put("data", new JSONObject().put("paletteId", "assistantMessage"));
        return BackendServer.Response.json(new JSONObject().put("message", field));
    }
}
