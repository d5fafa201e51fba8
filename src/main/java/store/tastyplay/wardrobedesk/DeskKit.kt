/*
 * Keeps the project book and the shared tools its screens use. DeskBook holds the book as Compose
 * state and writes it whole to one JSON file in app storage. rememberDeskBook creates that book
 * once and then seeds the file, reads it, or locks the book when reading fails. DeskExporter
 * writes bytes made by deskPdf, deskCsv or the backup to the cache and offers them to other apps,
 * going through the PRO guard when asked. DeskAbout joins book and exporter for backup and
 * restore, and the small Desk* composables give screens one layout, card, dialog and field style.
 */
package store.tastyplay.wardrobedesk

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONObject

/**
 * The book of projects, kept whole in one JSON file. A file that can't be read locks the book, so
 * nothing overwrites it until a copy is restored.
 */
class DeskBook(private val file: File, private val seed: JSONObject) {
    /**
     * The current book: the seed until a read succeeds, then whatever the last successful save
     * stored; being Compose state, screens recompose when it is replaced.
     */
    var document by mutableStateOf(seed)
    /**
     * Empty after a successful save; holds the message of the last refused or failed save, or of
     * the failed read at start.
     */
    var error by mutableStateOf("")
    /**
     * Set only by rememberDeskBook on a failed read; while true every save is refused, and
     * DeskAbout lifts it just for the length of a restore.
     */
    var locked by mutableStateOf(false)

    /**
     * A deep copy made by printing and reparsing, so a caller can edit it without touching
     * document until it hands the result to save.
     */
    fun copy() = JSONObject(document.toString())

    /**
     * Returns true only when the new text is on disk; document and error change only in that case.
     */
    fun save(value: JSONObject): Boolean {
        if (locked) {
            error = "Книга не прочитана, изменения не сохраняются. Восстановите её из копии."
            return false
        }
        // The whole text goes to a temporary file first, so a failed write leaves the old book.
        val written = runCatching {
            // The temporary file sits beside the book, so the rename stays inside one directory.
            val temp = File(file.path + ".tmp")
            temp.writeText(value.toString())
            // renameTo reports failure as false; check turns that into an exception so runCatching
            // counts it as a failed write.
            check(temp.renameTo(file))
        }
        // On failure document keeps its previous value, so the screen keeps showing the last saved
        // book.
        if (written.isFailure) {
            error = "Не удалось сохранить книгу"
            return false
        }
        // Set only after the write and rename, so state never runs ahead of the file.
        document = value
        error = ""
        return true
    }

    /**
     * Throws unless the text is a JSON object with the seed's schema.
     */
    fun read(text: String) = JSONObject(text).also { require(it.opt("schema") == seed.opt("schema")) }
}

/**
 * remember has no keys, so the seed lambda runs and the file is opened once per composition. A
 * missing file is created from the seed; if that first save fails, error is set but the book is
 * not locked.
 */
@Composable fun rememberDeskBook(seed:()->JSONObject):DeskBook{val context=LocalContext.current
  return remember{val file=File(context.filesDir,"wardrobe-book.json");DeskBook(file,seed()).apply{
    // read throws JSONException for text that isn't a JSON object and IllegalArgumentException for
    // a wrong schema; either way the file is left as is, document stays the seed and locked blocks
    // later saves.
    if(!file.exists())save(document) else runCatching{document=read(file.readText())}.onFailure{locked=true;error="Файл книги не прочитан и оставлен как есть. Восстановите книгу из копии."}}}}

/**
 * name is both the file name under cache/export and the chooser title; mime becomes the share
 * intent's type.
 */
class DeskOutput(val name: String, val mime: String, val bytes: ByteArray)

/**
 * Needs a ComponentActivity for its cache directory, the FileProvider lookup and starting the
 * chooser.
 */
class DeskExporter(private val activity: ComponentActivity) {
    /**
     * With pro set, share runs only when ProUi.guard finds a verified licence; otherwise the guard
     * opens the PRO offer and nothing is written. The backup passes false and is never gated.
     */
    operator fun invoke(output: DeskOutput, pro: Boolean) {
        if (pro) ProUi.guard(activity, "Ведомости деталей PDF и CSV") { share(output) } else share(output)
    }

    private fun share(output: DeskOutput) {
        // A later export with the same name overwrites the earlier file.
        val file = File(activity.cacheDir, "export/${output.name}")
        file.parentFile!!.mkdirs()
        file.writeBytes(output.bytes)
        // getUriForFile throws IllegalArgumentException unless a provider with this authority is
        // configured for the file's path.
        val uri = FileProvider.getUriForFile(activity, "${BuildConfig.APPLICATION_ID}.files", file)
        // The read grant lets the receiving app open the content URI without any storage
        // permission.
        val send = Intent(Intent.ACTION_SEND).setType(output.mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The send intent travels inside the chooser as EXTRA_INTENT, which is where the UI test
        // finds it.
        activity.startActivity(Intent.createChooser(send, output.name))
    }
}

/**
 * The cast throws ClassCastException if the composition's context is not a ComponentActivity;
 * keying on context gives a recreated activity a new exporter.
 */
@Composable fun rememberDeskExporter():DeskExporter{val context=LocalContext.current;return remember(context){DeskExporter(context as ComponentActivity)}}

/**
 * An A4 page is 595 × 842 points; rows wider than the margins are wrapped.
 */
fun deskPdf(title: String, rows: List<String>): ByteArray {
    // 11-point text; lines are placed 15 points apart below.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f }
    // The title and a blank line go first. Each row is then cut into pieces at most 515 points
    // wide, which is the 595-point page less a 40-point margin on each side.
    val lines = (listOf(title, "") + rows).flatMap { row ->
        val parts = mutableListOf<String>()
        var rest = row
        while (rest.isNotEmpty()) {
            // breakText gives how many characters fit. Raising it to at least 1 makes a glyph
            // wider than the line still advance, so the loop ends. For example, a 120-character
            // row of which 90 fit becomes lines of 90 and 30.
            val fits = paint.breakText(rest, true, 515f, null).coerceAtLeast(1)
            parts += rest.take(fits)
            rest = rest.drop(fits)
        }
        // An empty row still yields one empty line, which keeps the gap after the title.
        parts.ifEmpty { listOf("") }
    }
    val document = PdfDocument()
    try {
        // 50 lines per page: the first baseline is at 50 and the 50th at 50 + 49 × 15 = 785,
        // inside the 842-point height. Page numbers start at 1.
        lines.chunked(50).forEachIndexed { index, chunk ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
            chunk.forEachIndexed { line, text -> page.canvas.drawText(text, 40f, 50f + line * 15f, paint) }
            document.finishPage(page)
        }
        // The PDF is written out before the finally block closes the document, and the document is
        // closed even when a page or the write throws.
        return ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray()
    } finally {
        document.close()
    }
}

/**
 * Comma-separated, CRLF line ends; a field with a comma, quote or line break is quoted, its quotes
 * doubled.
 */
fun deskCsv(rows: List<List<String>>) = rows.joinToString("") { row ->
    row.joinToString(",", postfix = "\r\n") { if (it.any { c -> c in ",\"\r\n" }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
}.toByteArray()

/**
 * 2.4000 gives «2,4».
 */
fun deskDecimal(value: BigDecimal): String = value.stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * A random UUID string, so ids don't depend on names or order.
 */
fun deskId() = UUID.randomUUID().toString()

/**
 * Trims both ends and turns each run of two or more spaces into one, so "  Шкаф   1 " becomes
 * "Шкаф 1"; tabs and other whitespace inside are kept.
 */
fun deskName(value: String) = value.trim().replace(Regex(" {2,}"), " ")

fun deskToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/**
 * Full-screen surface with 16 dp padding; the title and subtitle come first and content continues
 * in the same column.
 */
@Composable fun DeskLayout(title:String,subtitle:String,content:@Composable ColumnScope.()->Unit){Surface(Modifier.fillMaxSize()){Column(Modifier.fillMaxSize().padding(16.dp)){
  Text(title,style=MaterialTheme.typography.headlineSmall);Text(subtitle,style=MaterialTheme.typography.bodyMedium);content()}}}

@Composable fun DeskNotice(text:String){Surface(Modifier.fillMaxWidth().padding(vertical=4.dp),MaterialTheme.shapes.small,MaterialTheme.colorScheme.secondaryContainer){Text(text,Modifier.padding(10.dp))}}

@Composable fun DeskAction(label:String,enabled:Boolean=true,onClick:()->Unit){Button(onClick,Modifier.fillMaxWidth().padding(vertical=4.dp),enabled){Text(label)}}

/**
 * A null open or delete hides that button. The labels come from the shared lambdas in
 * MainActivityLambdas.
 */
@Composable fun DeskListCard(title:String,subtitle:String,open:(()->Unit)?,delete:(()->Unit)?){Card(Modifier.fillMaxWidth().padding(vertical=4.dp)){Column(Modifier.padding(12.dp)){
  Text(title,style=MaterialTheme.typography.titleMedium);Text(subtitle)
  Row{open?.let{TextButton(it,content=MainActivityLambdas.openLabel)};delete?.let{TextButton(it,content=MainActivityLambdas.deleteLabel)}}}}}

/**
 * Cancel doubles as the dismiss request, so tapping outside also cancels. Submit does not close
 * the dialog itself, so a caller can keep the form open on bad input. The content scrolls for long
 * forms.
 */
@Composable fun DeskForm(title:String,cancel:()->Unit,submit:()->Unit,content:@Composable ColumnScope.()->Unit){AlertDialog(cancel,{TextButton(submit,content=DeskKitLabels.saveLabel)},
  dismissButton={TextButton(cancel,content=DeskKitLabels.cancelLabel)},title={Text(title)},text={Column(Modifier.verticalScroll(rememberScrollState()),content=content)})}

/**
 * number only changes the keyboard; the value stays text, and the caller parses it.
 */
@Composable fun DeskField(label:String,value:String,onChange:(String)->Unit,number:Boolean=false){OutlinedTextField(value,onChange,Modifier.fillMaxWidth(),label={Text(label)},singleLine=true,
  keyboardOptions=KeyboardOptions(keyboardType=if(number)KeyboardType.Number else KeyboardType.Text))}

@Composable fun DeskAbout(book:DeskBook,exporter:DeskExporter){val context=LocalContext.current
  // The licence text is read from the raw resource once per context and decoded as UTF-8.
  val licence=remember(context){context.resources.openRawResource(R.raw.apache_license).use{it.readBytes().decodeToString()}}
  // A copy replaces the book only when it is a JSON object of the book's schema; a failed write keeps the lock.
  val restore=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->if(uri!=null)deskToast(context,runCatching{book.read(context.contentResolver.openInputStream(uri)!!.use{it.readBytes().decodeToString()})}
    .fold({val was=book.locked;book.locked=false;if(book.save(it))"Книга восстановлена из копии" else{book.locked=was;book.error}},{"Файл не является копией книги; книга не изменена"}))}
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())){
    // The backup is the current document, pretty-printed with an indent of 2 and shared without
    // the PRO gate.
    DeskAction("Сохранить копию книги"){exporter(DeskOutput("wardrobe-book.json","application/json",book.document.toString(2).toByteArray()),false)}
    // Several MIME types are offered because pickers may label a JSON copy as any of them.
    DeskAction("Восстановить из копии"){restore.launch(arrayOf("application/json","text/plain","application/octet-stream"))}
    DeskNotice("Копия — один файл со всеми проектами. Восстановление заменяет текущую книгу целиком.\n\n«Чертёж» — схема корпуса и чистая ширина секций; «Детали» — список панелей с размерами и площадью; «Проекты» — сохранённые варианты.\n\nPRO: новые варианты проектов и ведомости деталей в PDF и CSV.")
    Text(licence,Modifier.padding(vertical=8.dp),style=MaterialTheme.typography.bodySmall)}}
