/*
 * Starts one BridgeHttpServer on port 18611 for the whole class and drives it with real HTTP
 * requests. Before each call, a test sets Wynntils state through the static Models, then parses
 * the JSON body and checks it. Both tests share the server and that static state, and JUnit does
 * not fix their order, so each test sets or clears the character first. A body that is not a JSON
 * object fails inside json rather than in an assertion.
 */
package com.obnerel.bridge.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wynntils.core.components.Models;
import com.wynntils.core.text.StyledText;
import com.wynntils.models.activities.type.ActivityType;
import com.wynntils.models.character.type.ClassType;
import com.wynntils.models.elements.type.Skill;
import com.wynntils.utils.type.CappedValue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BridgeHttpServerTest {
    private static final BridgeHttpServer SERVER = new BridgeHttpServer();

    @BeforeAll
    static void start() {
        // The request helper hard-codes the same 18611, so the two must change together.
        SERVER.start(18611);
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    private static HttpResponse<String> request(String method, String path) throws Exception {
        // Uses a new client for each request and sends an empty body for every method, so POST
        // /player carries no payload. The body is read as a string whatever the status.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:18611" + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void healthOtherMethodsAndNoCharacter() throws Exception {
        // Clearing the character first makes the 503 checks hold whichever test ran before.
        Models.Character.setCharacter(null, null);
        // /health is expected to answer even with no character loaded.
        assertEquals("ok", json(request("GET", "/health")).get("status").getAsString());
        HttpResponse<String> post = request("POST", "/player");
        // Only the method is wrong here, and the answer must still carry a JSON error body.
        assertEquals(405, post.statusCode());
        assertEquals("method_not_allowed", json(post).get("error").getAsString());
        // Both data endpoints must refuse with 503 and the same error code while no character is
        // loaded.
        for (String path : new String[] {"/player", "/quests"}) {
            HttpResponse<String> none = request("GET", path);
            assertEquals(503, none.statusCode());
            assertEquals("no_character", json(none).get("error").getAsString());
        }
    }

    @Test
    void playerAndQuestsReportWynntilsState() throws Exception {
        Models.Character.setCharacter(ClassType.ARCHER, "char-7");
        Models.CombatXp.setCombatLevel(42);
        Models.CombatXp.setXp(new CappedValue(50, 200));
        Models.CharacterStats.setHealth(new CappedValue(900, 1200));
        Models.SkillPoint.setTotalSkillPoints(Skill.AGILITY, 30);
        // The task carries § formatting codes, and /quests is expected to return it as plain "Talk
        // to Tasim".
        Models.Activity.track(ActivityType.QUEST, "King's Recruit", StyledText.fromString("§aTalk to §fTasim"));

        JsonObject player = json(request("GET", "/player"));
        // ClassType.ARCHER is expected as the display name Archer, not the enum constant.
        assertEquals("Archer", player.get("class_type").getAsString());
        assertEquals("char-7", player.get("character_id").getAsString());
        assertEquals(42, player.get("level").getAsInt());
        assertEquals(42, player.getAsJsonObject("combat_level").get("current").getAsInt());
        // 50 of 200 XP, as set above, gives 50 * 100 / 200 = 25.
        assertEquals(25, player.getAsJsonObject("xp").get("percentage").getAsInt());
        assertEquals(1200, player.getAsJsonObject("health").get("max").getAsInt());
        // No mana was set, and the key must be left out entirely rather than sent as null or zero.
        assertFalse(player.has("mana"));
        assertEquals(30, player.getAsJsonObject("skill_points").get("agility").getAsInt());
        // Skills that were never set are still reported, as 0.
        assertEquals(0, player.getAsJsonObject("skill_points").get("strength").getAsInt());

        JsonObject quests = json(request("GET", "/quests"));
        assertTrue(quests.get("tracking").getAsBoolean());
        assertEquals("King's Recruit", quests.get("tracked_name").getAsString());
        // Unlike class_type, tracked_type uses the enum constant name.
        assertEquals("QUEST", quests.get("tracked_type").getAsString());
        assertEquals("Talk to Tasim", quests.get("tracked_task").getAsString());

        // A null name and task mean nothing is tracked, and the response then drops tracked_name
        // instead of sending null.
        Models.Activity.track(ActivityType.QUEST, null, null);
        JsonObject untracked = json(request("GET", "/quests"));
        assertFalse(untracked.get("tracking").getAsBoolean());
        assertFalse(untracked.has("tracked_name"));
    }
}
