/*
 * Robolectric tests of ConverterActivity covering three cases. With a link in the VIEW intent, it
 * downloads the file served by a local WikiServer into the BlackRed folder. Without a link, it
 * converts a compendium and merges it with the bundled library. Refused or failing links end in a
 * "Connection error" toast and nothing is written. Before each test body, clean empties BlackRed,
 * starts the server over a fresh temp directory and grants storage. The private runConverter and
 * convertSize are also called by reflection on an activity that was built but never started.
 */
package com.ixritro.encountergenerator

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v4.view.ViewPager
import com.ixritro.encountergenerator.converter.ConverterActivity
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.monstersLibrary.MonsterLibraryPagerAdapter
import com.ixritro.encountergenerator.monstersLibrary.MonstersLibrary
import com.ixritro.encountergenerator.utils.loadMonstersLibraries
import com.ixritro.encountergenerator.utils.monstersJsonToList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import wiki.WikiServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ConverterActivityTest {
    /**
     * Output folder the converter writes into and the library reads from; clean deletes it so no
     * file from an earlier test can satisfy an assertion.
     */
    private val blackRed = File(Environment.getExternalStorageDirectory(), "BlackRed")
    /**
     * Root directory handed to WikiServer.start; files written here are requested through the
     * server's /files/ path.
     */
    private val served = Files.createTempDirectory("files")
    private val oneMonster = """[{"Name":"Maître Golem","Challenge":"3","Abilities":{"Dex":"10"}}]"""

    @Before
    fun clean() {
        blackRed.deleteRecursively()
        WikiServer.start(served)
        grantStorage()
    }

    /**
     * With no link the intent carries no data, which is the case the compendium test relies on to
     * convert instead of download.
     */
    private fun convert(link: String? = null): ConverterActivity {
        val intent = Intent(Intent.ACTION_VIEW).apply { if (link != null) data = Uri.parse(link) }
        val activity = Robolectric.buildActivity(ConverterActivity::class.java, intent).setup().get()
        // The activity closes itself when its work ends, so isFinishing is the condition waited on
        // before any toast or file is checked.
        idleUntil { activity.isFinishing }
        return activity
    }

    // with data: the linked file is saved under its name and becomes the library
    @Test
    fun linkIsDownloadedUnderItsName() {
        served.resolve("monstersCompendium.json").toFile().writeText(oneMonster)
        // The name after /files/ is the file written in served just above, so the saved copy must
        // keep that name.
        val activity = convert("${WikiServer.baseUrl()}/files/monstersCompendium.json")
        assertEquals("Done", ShadowToast.getTextOfLatestToast())
        // The saved file must match the served text exactly, so the download is stored without
        // reformatting.
        assertEquals(oneMonster, File(blackRed, "monstersCompendium.json").readText())
        assertEquals("Maître Golem", loadMonstersLibraries(activity)!!.getJSONObject(0).getString("Name"))
    }

    // without data: compendium.xml converted, filtered, fixed, merged, listed by the library
    @Test
    fun compendiumIsConvertedAndListed() {
        convert()
        // Reads back the converter's output rather than the source, so filtering, fixing and
        // merging are all checked on the final JSON.
        val monsters = monstersJsonToList(JSONArray(File(blackRed, "monstersCompendium.json").readText()))
        val byName = monsters.associateBy { it.name }
        // source filter: another book and two page references are dropped
        assertFalse(byName.containsKey("Harbor Reaver") || byName.containsKey("Twice-Bound Shade"))
        val kept = listOf("Ashen Sentinel", "Brass Tidecaller", "Gloomcap Warden", "Mire Stalker", "Quillback Runner")
        // filter keeps list order, so this also checks that the five converted monsters appear in
        // alphabetical order relative to each other.
        assertEquals(kept, monsters.map { it.name }.filter { it in kept })
        // More than the five converted names can only come from the bundled library merged in.
        assertTrue(monsters.size > kept.size) // the bundled library is merged
        // The whole merged list, bundled entries included, must already be sorted by name.
        assertEquals(monsters.map { it.name }.sorted(), monsters.map { it.name })
        assertEquals(listOf("mountain"), byName.getValue("Ashen Sentinel").environment)
        assertEquals(listOf("grassland", "mountain"), byName.getValue("Quillback Runner").environment)
        assertEquals(listOf("forest", "swamp", "coast"), byName.getValue("Mire Stalker").environment)
        assertEquals(listOf("underground", "forest"), byName.getValue("Gloomcap Warden").environment)
        val tidecaller = byName.getValue("Brass Tidecaller")
        assertEquals("Mordenkainen's Tome of Foes p. 207", tidecaller.source)
        assertEquals("Medium humanoid (merfolk), lawful neutral", tidecaller.type)
        assertEquals(listOf("Swell"), tidecaller.legendaryActions.map { it.name }) // a single <legendary>
        assertEquals(3, byName.getValue("Gloomcap Warden").legendaryActions.size)

        // Opens the monster library on the same BlackRed contents to check that every converted
        // and merged monster is listed.
        val library = Robolectric.buildActivity(MonstersLibrary::class.java).setup().get()
        val pager = library.findViewById<ViewPager>(R.id.library_pager).adapter as MonsterLibraryPagerAdapter
        // The base page's adapter is filled later, so the count is read only once it exists.
        idleUntil { pager.basepage().monstersAdapter != null }
        assertEquals(monsters.size, pager.basepage().monstersAdapter!!.itemCount)
    }

    // refused file names and a failed download: connection error, nothing written, closed
    @Test
    fun refusedNamesAndFailedDownload() {
        // The second file is named by a single space, so "%20" below would decode to a name that
        // does exist.
        served.resolve("m.json").toFile().writeText(oneMonster)
        served.resolve(" ").toFile().writeText(oneMonster)
        // Two names use encoded slashes with dot segments, one decodes to the space-named file and
        // one is absent. All four must be refused the same way even though m.json and " " are
        // served.
        for (name in listOf("m.json%2F.", "m.json%2Fx%2F..", "%20", "missing.json")) {
            // Cleared each loop so the toast checked belongs to this link and not a previous one.
            ShadowToast.reset()
            convert("${WikiServer.baseUrl()}/files/$name")
            assertEquals(name, "Connection error", ShadowToast.getTextOfLatestToast())
        }
        // listFiles is null when the folder was never created, which counts as zero files.
        assertEquals(0, blackRed.listFiles()?.size ?: 0)
    }

    /**
     * get() without setup() skips the lifecycle, so reflected methods run on an activity whose
     * onCreate never ran.
     */
    private fun converter() = Robolectric.buildActivity(ConverterActivity::class.java).get()

    @Test
    fun runConverterJoinsTraitTexts() {
        fun text(vararg paragraphs: String) = JSONArray(paragraphs.map { JSONObject().put("content", it) })
        // Raw compendium fields with deliberately rough values: "l" in place of a digit, an empty
        // "()" after hp, and an alignment padded with spaces.
        fun monster(name: String, trait: JSONObject) = JSONObject().put("name", name).put("size", "G")
                .put("type", "dragon, Tomb of Annihilation p. 9").put("alignment", " chaotic evil ")
                .put("ac", "19 (natural armor)").put("hp", "256 ()").put("speed", "40 ft., fly 80 ft.")
                .put("str", "l").put("dex", "10").put("con", "l").put("int", "1").put("wis", "1").put("cha", "1")
                .put("cr", "l").put("save", "Dex +6, Con +13").put("trait", JSONArray().put(trait))
        val json = JSONObject().put("compendium", JSONObject().put("monster", JSONArray()
                .put(monster("One", JSONObject().put("name", "Aura").put("text", text("Hot."))))
                .put(monster("Many", JSONObject().put("name", "Source").put("text", text("Book p. 1", "Book p. 2"))))))
        val list = ArrayList<Monster>()
        // runConverter is private, so it is reached by reflection; it appends the converted
        // monsters to list in input order.
        ConverterActivity::class.java.getDeclaredMethod("runConverter", JSONObject::class.java, MutableList::class.java)
                .apply { isAccessible = true }.invoke(converter(), json, list)
        val (one, many) = list
        assertEquals("Hot.", one.traits.single().content)
        assertEquals("Tomb of Annihilation p. 9", one.source)
        // The trait named Source has two paragraphs; they are joined with a newline, override the
        // source taken from the type, and are dropped from traits.
        assertEquals("Book p. 1\nBook p. 2", many.source) // a trait named Source replaces it
        assertTrue(many.traits.isEmpty())
        // G becomes Gargantuan, the book part after the comma in type is removed, and the padded
        // alignment is trimmed.
        assertEquals("Gargantuan dragon, chaotic evil", one.type)
        assertEquals(listOf("1", "1"), listOf(one.challenge, one.abilities.str))
        // "256 ()" splits into value 256 and empty notes, since the parentheses hold nothing.
        assertEquals(listOf("256", ""), listOf(one.hp.value, one.hp.notes))
        assertEquals("(natural armor)", one.ac.notes)
        // The save names keep the trailing space left after the bonus is cut off.
        assertEquals(listOf("Dex ", "Con "), one.saves.map { it.name })
    }

    @Test
    fun convertSizeMapsLetters() {
        val convertSize = ConverterActivity::class.java.getDeclaredMethod("convertSize", String::class.java)
                .apply { isAccessible = true }
        val activity = converter()
        // Each letter maps to its size word. An unknown letter "X" and null both fall back to
        // Medium.
        assertEquals(listOf("Tiny", "Small", "Medium", "Large", "Huge", "Gargantuan", "Medium", "Medium"),
                listOf("T", "S", "M", "L", "H", "G", "X", null).map { convertSize.invoke(activity, it) })
    }
}
