/*
 * Robolectric tests for the shared helpers: DateUtility parsing and formatting by pattern, the
 * URL, session token and file helpers in Utilities, JsonHelper with Gson's SerializedName mapping,
 * and the React Utilities conversion of JSON into a readable map. Each test gives a helper plain
 * input and checks the value, or the null it gives on bad input.
 */
package com.evmefen.wcf.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the jobs rest on: dates, URLs, session tokens and JSON. */
@RunWith(RobolectricTestRunner.class)
public class CommonsTest {

  @Test
  public void datesParseAndFormatWithThePattern() {
    Date date = DateUtility.parse("Sun, 05 Nov 2023 10:20:30", "EEE, dd MMM yyyy HH:mm:ss");
    assertEquals("2023-11-05 10:20:30", DateUtility.format(date, "yyyy-MM-dd HH:mm:ss"));
    // Text that does not match the pattern gives null, not an exception.
    assertNull(DateUtility.parse("05/11/2023", "yyyy-MM-dd"));
  }

  @Test
  public void urls() {
    // Runs of slashes collapse to one: //a// becomes /a/.
    assertEquals("/a/", Utilities.normalizeUrlSlashes("//a//"));
    assertEquals("http://h:1/ctx/items?x=1", Utilities.concatenateUrlPaths("http://h:1/", "/ctx/", "/items?x=1"));
    // A trailing slash is dropped before ?k=v is added; when a query is already there, the pair is
    // joined with &.
    assertEquals("a?k=v", Utilities.appendUrlQueryParam("a/", "k", "v"));
    assertEquals("a?x=1&k=v", Utilities.appendUrlQueryParam("a?x=1", "k", "v"));
  }

  @Test
  public void sessionTokens() {
    assertEquals("ABC", Utilities.sessionIdByUserAgent("Mozilla/5.0 tag webServerSessionToken=ABC"));
    assertNull(Utilities.sessionIdByUserAgent("Mozilla/5.0"));
    assertEquals("ABC", Utilities.sessionIdByCookie("a=1; webServerSessionToken=ABC; b=2"));
    // With the token named twice the last one wins; a value holding = gives null.
    assertEquals("NEW", Utilities.sessionIdByCookie("webServerSessionToken=OLD; webServerSessionToken=NEW"));
    assertNull(Utilities.sessionIdByCookie("a=1; webServerSessionToken=A=B"));
    assertNull(Utilities.sessionIdByCookie("a=1"));
    String token = Utilities.randomAlphaString(32);
    // The token is 32 characters, each from 0-9 and A-F.
    assertTrue(token, token.matches("[0-9A-F]{32}"));
  }

  @Test
  public void readFileGivesTheBytesAndClosesTheFile() throws Exception {
    File file = File.createTempFile("read", null);
    Files.write(file.toPath(), "abc".getBytes());
    assertEquals("abc", new String(Utilities.readFile(file.getPath())));
    StringBuilder open = new StringBuilder();
    // The process's open descriptors are read from /proc/self/fd, a Linux path; the read file must
    // not be among their targets, which shows readFile closed it.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      try {
        open.append(Files.readSymbolicLink(fd.toPath())).append('\n');
      } catch (IOException closedMeanwhile) {
        // the descriptor went away while listing
      }
    }
    assertFalse(open.toString().contains(file.getCanonicalPath()));
    // A missing file gives null.
    assertNull(Utilities.readFile(file.getPath() + ".missing"));
  }

  static class Item {
    /**
     * The JSON key n maps to name; count keeps its field name both ways.
     */
    @SerializedName("n")
    String name;
    int count;
  }

  @Test
  public void json() throws Exception {
    Item item = JsonHelper.createFromJsonObject(new JSONObject("{\"n\":\"a\",\"count\":2}"), Item.class);
    assertEquals("a", item.name);
    assertEquals("{\"n\":\"a\",\"count\":2}", JsonHelper.toJSONString(item));
    assertEquals(2, JsonHelper.toJSONObject(item).getInt("count"));
    // Empty or broken JSON text gives null.
    assertNull(JsonHelper.createFromJsonString("", Item.class));
    assertNull(JsonHelper.createFromJsonString("[1", Item.class));
    List<Item> items = JsonHelper.createFromJsonArray(new JSONArray("[{\"n\":\"a\"},{\"n\":\"b\"}]"), Item.class);
    assertEquals("b", items.get(1).name);
    assertTrue(JsonHelper.createFromJsonArrayElement(JsonHelper.createFromJsonString("{}"), Item.class).isEmpty());

    Map<String, Object> map = com.evmefen.wcf.react.Utilities.convertJsonToMap(
        new JSONObject("{\"o\":{\"i\":1},\"a\":[true,1.5,\"s\",null,[2]],\"n\":null}")).toHashMap();
    // Whole numbers come back as Integer and fractions as Double; nested objects and arrays become
    // maps and lists, and a null member keeps its key.
    assertEquals(1, ((Map<?, ?>) map.get("o")).get("i"));
    assertEquals(Arrays.asList(true, 1.5, "s", null, Arrays.asList(2)), map.get("a"));
    assertTrue(map.containsKey("n"));
  }
}
