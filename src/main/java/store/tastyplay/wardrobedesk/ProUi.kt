/*
 * Puts PRO features behind a signed licence stored in the "pro" preferences, and sells that
 * licence. guard checks the stored licence and signature with the build's RSA public key: it runs
 * the action when they verify and otherwise records the feature in asked. ProShell watches asked
 * and shows ProOffer. Buying runs ProUi.buy on the IO dispatcher; buy POSTs product and price,
 * verifies the answer and stores it. The returned message then appears in the dialog, which stays
 * open, so the user starts the feature again to use it.
 */
package store.tastyplay.wardrobedesk

import android.content.Context
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Process-wide state; asked is Compose state, so setting it from any screen's guard call shows the
 * offer.
 */
object ProUi {
    // The feature a guard asked for; ProShell shows the offer while it is set.
    internal var asked by mutableStateOf<String?>(null)

    /**
     * Preferences are read on each call, so a licence stored by buy counts the next time a guarded
     * action is tried.
     */
    fun guard(activity: ComponentActivity, feature: String, action: () -> Unit) {
        val stored = activity.getSharedPreferences("pro", Context.MODE_PRIVATE)
        // The action runs at once on the caller's thread; a failed check only records the feature
        // and runs nothing.
        if (verified(stored.getString("licence", null), stored.getString("signature", null))) action() else asked = feature
    }

    /**
     * A licence counts only when it names the product and its signature verifies with the
     * public key; a key or signature that can't be read verifies nothing.
     */
    private fun verified(licence: String?, signature: String?) = runCatching {
        // A null licence fails the !! below inside runCatching, so it also yields false.
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.LICENCE_PUBLIC_KEY, Base64.DEFAULT)))
        val check = Signature.getInstance("SHA256withRSA")
        check.initVerify(key)
        check.update(licence!!.toByteArray())
        // The product test is a substring check on the licence text; the signature must cover
        // exactly the licence's UTF-8 bytes.
        licence.contains(BuildConfig.PRO_PRODUCT) && check.verify(Base64.decode(signature, Base64.DEFAULT))
    }.getOrDefault(false)

    /**
     * Sends the purchase request and stores the licence of a paid answer when it verifies.
     * Blocks, so it runs off the main thread.
     */
    internal fun buy(context: Context): String {
        // The system property overrides the built-in address; the UI tests point it at a local
        // server.
        val address = System.getProperty("wardrobedesk.commerce.url") ?: BuildConfig.COMMERCE_URL
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val request = JSONObject().put("product", BuildConfig.PRO_PRODUCT).put("price", BuildConfig.PRO_PRICE_RUB)
        // Closing the output stream finishes the request body before the status is read.
        connection.outputStream.use { it.write(request.toString().toByteArray()) }
        val status = connection.responseCode
        // For a non-2xx status the body comes from errorStream, which can be null; the safe call
        // and orEmpty then give an empty body.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.use { it.readBytes().decodeToString() }.orEmpty()
        // ProOffer shows this exception's message as is; an empty body falls back to the status
        // code, and a 402 with a text body shows that text.
        if (status !in 200..299) throw PurchaseRequestException(status, body.ifBlank { "Магазин отказал: код $status" })
        // A body that isn't JSON, or lacks either key, throws JSONException, which ProOffer shows
        // under its no-connection message.
        val answer = JSONObject(body)
        val licence = answer.getString("licence")
        val signature = answer.getString("signature")
        // An answer that fails verification is not stored, so guard keeps refusing.
        if (!verified(licence, signature)) return "Лицензия магазина не прошла проверку; PRO не включён"
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next guard call sees the licence.
        context.getSharedPreferences("pro", Context.MODE_PRIVATE).edit()
            .putString("licence", licence).putString("signature", signature).apply()
        return "PRO включён"
    }
}

/**
 * The offer is drawn over the app's content, inside the same theme, whenever asked is not null.
 */
@Composable fun ProShell(content:@Composable ()->Unit)=MaterialTheme{content();ProUi.asked?.let{ProOffer(it)}}

/**
 * status is keyed on the feature, so a new request for a different feature starts with an empty
 * status line.
 */
@Composable private fun ProOffer(feature:String){val context=LocalContext.current;val scope=rememberCoroutineScope();val status=remember(feature){mutableStateOf("")}
  // The pending text shows at once. The blocking call runs on IO, and its result or error text is
  // assigned back in the composition's scope, which is cancelled if the dialog leaves.
  fun buy(){status.value="Отправляем запрос в магазин…";scope.launch{status.value=withContext(Dispatchers.IO){runCatching{ProUi.buy(context)}.getOrElse{if(it is PurchaseRequestException)it.message.orEmpty() else "Нет связи с магазином: ${it.message}"}}}}
  // The buy button exists only when COMMERCE_READY is set; dismissing or cancelling clears asked,
  // which removes the dialog.
  AlertDialog({ProUi.asked=null},{if(BuildConfig.COMMERCE_READY)TextButton(::buy){Text("Купить за ${BuildConfig.PRO_PRICE_RUB} ₽")}},dismissButton={TextButton({ProUi.asked=null}){Text("Отмена")}},
    title={Text(BuildConfig.PRO_NAME)},text={Text("«$feature» — функция PRO.\n\n${BuildConfig.PRO_VALUE_LONG}\n\nЦена: ${BuildConfig.PRO_PRICE_RUB} ₽"+status.value.let{if(it.isEmpty())"" else "\n\n$it"})})}
