/*
 * Drives MainActivity under Robolectric through the Compose test rule on a 320 × 800 dp screen,
 * covering the drawing, editing, parts, projects, persistence, locking, backup and restore, and
 * PRO gating. Each test gets its own ShopStandIn HTTP server, whose address goes into the system
 * property that ProUi.buy reads. restart can write a book file and then recreates the activity, so
 * rememberDeskBook reads the file again.
 */
package store.tastyplay.wardrobedesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp")
class WardrobeAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The property is set when the test object is built, before any purchase request is made.
     */
    private val shop = ShopStandIn().also { System.setProperty("wardrobedesk.commerce.url", it.url) }

    /**
     * ProUi is a process-wide object, so asked is cleared here or an open offer would carry into
     * the next test.
     */
    @After fun stop() {
        shop.close()
        ProUi.asked = null
    }

    /**
     * index picks one of several nodes with the same text, such as the Открыть button of the
     * second project card.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    /**
     * Checks by substring without asserting, so a test can test presence and absence together.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun bookFile() = File(rule.activity.filesDir, "wardrobe-book.json")

    /**
     * Schema 1 with cabinets 900 wide, 18 mm thick and one section, which gives a clear width of
     * 900 − 2 × 18 = 864.
     */
    private fun book(vararg names: String) = JSONObject().put("schema", 1).put("projects", JSONArray().apply {
        names.forEach { put(Cabinet(deskId(), it, 900, 1800, 400, 18, 1, 2, false).json()) }
    }).toString()

    /**
     * Recreating the activity rebuilds the composition, so the book is read from the file again.
     */
    private fun restart(text: String? = null) {
        text?.let { bookFile().writeText(it) }
        rule.activityRule.scenario.recreate()
    }

    private fun edit(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    @Test fun startShowsSeedDrawing() {
        rule.onNodeWithText("Пример: открытый шкаф").assertExists()
        rule.onNodeWithText("Чистая ширина секций: 576 / 576 мм", substring = true).assertExists()
    }

    /**
     * A non-numeric width gives a toast and leaves the form open; valid sizes then give 928 mm
     * split as 310/309/309.
     */
    @Test fun editorSavesValidSizesAndKeepsFormOnBadInput() {
        click("Изменить размеры и полки")
        edit("Ширина, мм", "ширина")
        click("Сохранить")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Проверьте целые размеры"))
        rule.onNodeWithText("Размеры шкафа").assertExists()
        edit("Ширина, мм", "1000")
        edit("Толщина корпуса, мм", "18")
        edit("Секций", "3")
        click("Сохранить")
        rule.onNodeWithText("Чистая ширина секций: 310 / 309 / 309 мм", substring = true).assertExists()
    }

    /**
     * Sides are 2 × 2000 × 500 mm² = 2 m². Each section's shelf row is 3 × 576 × 494 mm², which is
     * 0.853632 m² and shows as 0,8536, once for each of the two sections.
     */
    @Test fun partsListSeedPanels() {
        click("Детали")
        rule.onNodeWithText("Боковина").assertExists()
        rule.onNodeWithText("2 шт. · 2000 × 500 × 16 мм · 2 м²").assertExists()
        rule.onNodeWithText("Полка секции 1").assertExists()
        rule.onAllNodesWithText("3 шт. · 576 × 494 × 16 мм · 0,8536 м²").assertCountEquals(2)
    }

    /**
     * Opening the second card shows its 864 mm section; deleting the second and then the first
     * card leaves neither name, and «Шкаф» is expected in their place.
     */
    @Test fun projectsOpenAndDelete() {
        restart(book("Прихожая", "Кладовка"))
        click("Проекты")
        click("Открыть", 1)
        rule.onNodeWithText("Чистая ширина секций: 864 мм", substring = true).assertExists()
        rule.onNodeWithText("Кладовка").assertExists()
        click("Проекты")
        click("Удалить", 1)
        assertEquals(listOf(false, true), listOf(shown("Кладовка"), shown("Прихожая")))
        click("Удалить")
        rule.onNodeWithText("Шкаф").assertExists()
        assertTrue(!shown("Прихожая"))
    }

    /**
     * After the seed example is deleted, a restart shows the saved book, not the seed again.
     */
    @Test fun bookIsKeptAcrossStarts() {
        click("Проекты")
        click("Удалить")
        restart()
        rule.onNodeWithText("Шкаф").assertExists()
        assertTrue(!shown("Пример: открытый шкаф"))
    }

    /**
     * Malformed text locks the book, disables editing and leaves the file byte for byte as
     * written.
     */
    @Test fun unreadableBookIsLockedAndLeftUntouched() {
        restart("{not json")
        assertTrue(shown("Файл книги не прочитан"))
        rule.onNodeWithText("Изменить размеры и полки").assertIsNotEnabled()
        assertEquals("{not json", bookFile().readText())
    }

    /**
     * The backup is read back through the chooser's content URI. Restore is fed as an OpenDocument
     * result with a file URI. The second copy, "[]", is not a JSON object, so it is refused and
     * the first restore stands.
     */
    @Test fun backupAndRestore() {
        click("Копия и помощь")
        click("Сохранить копию книги")
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val copy = rule.activity.contentResolver.openInputStream(stream)!!.use { it.readBytes().decodeToString() }
        assertTrue(copy.contains("Пример: открытый шкаф"))
        fun restore(text: String) {
            click("Восстановить из копии")
            val file = File(rule.activity.cacheDir, "copy.json").apply { writeText(text) }
            val started = shadowOf(rule.activity).nextStartedActivityForResult
            rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
            rule.waitForIdle()
        }
        restore(book("Прихожая", "Кладовка"))
        restore("[]")
        assertEquals("Файл не является копией книги; книга не изменена", ShadowToast.getTextOfLatestToast())
        click("Проекты")
        assertTrue(shown("Прихожая") && shown("Кладовка"))
    }

    /**
     * Cancelling the offer adds no project: one Открыть button remains.
     */
    @Test fun newVariantNeedsPro() {
        click("Проекты")
        click("Новый вариант · PRO")
        rule.onNodeWithText(BuildConfig.PRO_NAME).assertExists()
        click("Отмена")
        rule.onAllNodesWithText("Открыть").assertCountEquals(1)
    }

    /**
     * No activity is started, so nothing is shared while PRO is locked.
     */
    @Test fun csvNeedsPro() {
        click("Детали")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Детали CSV · PRO"))
        click("Детали CSV · PRO")
        rule.onNodeWithText(BuildConfig.PRO_NAME).assertExists()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }

    /**
     * The first purchase gets a 402 and shows the server's text. Once marked paid, the server
     * answers 200 with a signature that fails verification. Nothing is stored, so the offer
     * appears again and the new-variant form («Размеры шкафа») stays closed.
     */
    @Test fun purchaseUnpaidOrUnverifiedKeepsProLocked() {
        click("Проекты")
        click("Новый вариант · PRO")
        click("Купить за 499 ₽")
        rule.waitUntil(5000) { shown("Оплата не получена") }
        shop.paid = true
        click("Купить за 499 ₽")
        rule.waitUntil(5000) { shown("не прошла проверку") }
        click("Отмена")
        click("Новый вариант · PRO")
        rule.onNodeWithText(BuildConfig.PRO_NAME).assertExists()
        assertTrue(!shown("Размеры шкафа"))
    }
}
