/*
 * Runs the Milkmaid plugin on the stub Server and checks what it prints, logs and saves. A test
 * may first rewrite plugins/Milkmaid/config.yml from the bundled default with config. Then start
 * loads the plugin from the test class loader, which enables it, and plays console lines through
 * server.act. Results are read from three places: the string act returns, the log list filled by
 * the handler clean adds, and the serialized map cows reads from Milkmaid.db. A restart is a
 * disable of the old Server followed by a new Server and start. Config must be written before the
 * start or milkreload that should read it.
 */
package cc.calveno.bukkit.Milkmaid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test starts Milkmaid from an empty plugins/ folder, as the stand-in server loads it, and acts at its console.
class MilkmaidTest {
	/**
	 * Kept in a static field so the logger stays alive, and JavaPlugin.init, which asks for the
	 * plugin.yml name, gets this same instance with the handler on it.
	 */
	static final Logger LOG = Logger.getLogger("Milkmaid");
	/**
	 * These must match the folder JavaPlugin.init builds (plugins/ plus the plugin.yml name),
	 * relative to the working directory.
	 */
	static final File CONFIG = new File("plugins/Milkmaid/config.yml"), DB = new File("plugins/Milkmaid/Milkmaid.db");
	/**
	 * A test replaces this to stand for a restarted server, after disabling the old one so the
	 * plugin's onDisable runs.
	 */
	Server server = new Server();
	List<String> log = new ArrayList<>();

	@BeforeEach
	void clean() {
		// Deleting both makes each test a first start, where the default config gets written; a
		// file that is absent just makes delete return false.
		CONFIG.delete();
		DB.delete();
		LOG.addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	// writes the default config.yml with the given lines in place of theirs
	void config(String... settings) throws Exception {
		String text = new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
		for (String setting : settings) {
			// With (?m), ^ and $ match at each line, so the key MilkPerCow from "MilkPerCow: 300"
			// replaces its whole line. The key is read as a regex and the setting as a replacement
			// string, and a key not in the file changes nothing.
			text = text.replaceAll("(?m)^" + setting.split(":")[0] + ":.*$", setting);
		}
		CONFIG.getParentFile().mkdirs();
		Files.writeString(CONFIG.toPath(), text);
	}

	void start(String... lines) throws Exception {
		// Enabling happens inside load, so the plugin reads config.yml before any line is acted.
		server.load(getClass().getClassLoader());
		for (String line : lines) {
			server.act(line);
		}
	}

	@SuppressWarnings("unchecked")
	Map<String, Integer> cows() throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(DB))) {
			// Tests check only the values and the size of this map.
			return (Map<String, Integer>) in.readObject();
		}
	}

	@Test
	void startWritesTheDefaultConfigAndMendsABadValue() throws Exception {
		start();
		assertTrue(CONFIG.exists());
		assertTrue(log.contains("Milkmaid 1.1 has been enabled."));

		server.disable();
		server = new Server();
		config("MilkPerCow: 300", "PreventDairyDrops: false");
		start("spawn cow", "join bob", "hold bob bucket");
		assertTrue(log.contains("MilkPerCow needs to be a number between 0 and 256 (Default: 16)."));
		assertFalse(log.contains("UnmilkedDropLeather needs to be true or false. (Default: true)."));
		// 16 is the default the message names, so the bad 300 gave way to it and the 17th click is
		// refused.
		for (int i = 0; i < 16; i++) {
			assertTrue(server.act("click bob 1").startsWith("allowed"));
		}
		assertTrue(server.act("click bob 1").startsWith("[to bob] This cow is too old"));
	}

	@Test
	void aCowIsMilkedOnlySoManyTimes() throws Exception {
		config("MilkPerCow: 2");
		start("spawn cow", "spawn mushroom_cow", "join bob", "hold bob bucket", "click bob 1", "click bob 1");
		// The third click on the exhausted cow is cancelled, and the bucket stays a bucket.
		assertEquals("[to bob] This cow is too old to be milked. You need to find another.\ncancelled; bob holds 1 BUCKET",
				server.act("click bob 1"));
		// Entity 2, the mushroom cow, has a count of its own.
		assertTrue(server.act("click bob 2").startsWith("allowed"));
		server.act("op bob");
		// Once bob is an op, the exhausted cow can be milked again.
		assertTrue(server.act("click bob 1").startsWith("allowed"));
	}

	@Test
	void drinkingCanBeForbidden() throws Exception {
		config("AllowDrinking: false");
		start("join bob", "hold bob milk_bucket");
		assertEquals("[to bob] This milk is too sour to drink.\ncancelled; bob holds 1 MILK_BUCKET", server.act("use bob"));
	}

	@Test
	void breedingCanBeForbidden() throws Exception {
		config("BreedNormalCows: false");
		start("spawn cow", "join bob", "hold bob wheat 5");
		// The click is cancelled, yet one wheat of five is taken.
		assertEquals("[to bob] You satisfy the cow's hunger.\ncancelled; bob holds 4 WHEAT", server.act("click bob 1"));
		assertEquals("spawn cancelled", server.act("spawn cow world breeding"));
		server.disable();
		// After disable, the db holds one entry.
		assertEquals(1, cows().size());
	}

	@Test
	void dropsFollowTheMilking() throws Exception {
		start("spawn cow", "spawn cow", "join bob", "hold bob bucket", "click bob 1");
		assertEquals("drops [], the world dropped []", server.act("kill 1"));
		// Only cow 2, never milked, keeps its leather, both in the drops and in the world.
		assertEquals("drops [1 LEATHER], the world dropped [1 LEATHER]", server.act("kill 2"));
	}

	@Test
	void milkCountsAreSaved() throws Exception {
		config("MilkPerCow: 2");
		start("spawn cow", "join bob", "hold bob bucket", "click bob 1", "wait 4");
		// "wait 4" runs 4*60*20 = 4800 ticks and no file exists yet; by the next minute, 6000
		// ticks, it has been written.
		assertFalse(DB.exists());
		server.act("wait 1");
		assertEquals(List.of(1), new ArrayList<>(cows().values()));

		server.disable();
		server = new Server();
		start();
		server.disable();
		// Loading and saving again on a restart keeps the count.
		assertEquals(List.of(1), new ArrayList<>(cows().values()));

		config("ExhaustedMessage:");
		server = new Server();
		start();
		// A blank ExhaustedMessage reads as null and stops the start, and the saved count is left
		// as it was.
		assertTrue(log.contains("Milkmaid 1.1 failed to start."));
		assertEquals(List.of(1), new ArrayList<>(cows().values()));
	}

	@Test
	void onlyEnabledWorldsAreLimited() throws Exception {
		config("MilkPerCow: 0", "EnabledWorlds: [nether]");
		start("spawn cow", "join bob", "hold bob bucket", "spawn cow nether", "join ann nether", "hold ann bucket");
		// Only nether is limited, so its limit of 0 refuses ann's first click while bob in world
		// milks freely.
		assertTrue(server.act("click bob 1").startsWith("allowed"));
		assertTrue(server.act("click ann 2").startsWith("[to ann] This cow is too old"));
	}

	@Test
	void milkreloadReadsTheSettingsAgain() throws Exception {
		start("join bob", "hold bob milk_bucket");
		config("AllowDrinking: false");
		server.act("milkreload");
		assertTrue(server.act("use bob").startsWith("[to bob] This milk is too sour"));

		config();
		// A reload by a non-op prints nothing and leaves AllowDrinking false.
		assertEquals("", server.act("bob milkreload"));
		assertTrue(server.act("use bob").startsWith("[to bob] This milk is too sour"));

		Files.writeString(CONFIG.toPath(), Files.readString(CONFIG.toPath()).replaceAll("ExhaustedMessage.*\n", ""));
		server.act("op bob");
		// With ExhaustedMessage removed, the reload fails and the op is told.
		assertEquals("[to bob] An error occurred when reloading config.", server.act("bob milkreload"));
	}
}
