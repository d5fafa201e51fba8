/*
 * Shows a book of wardrobe projects, stored as JSON, on a four-tab Compose screen: a scaled front
 * drawing, a parts list with PDF and CSV export, the project list, and a backup and help page.
 * WardrobeApp parses the book's "projects" array on each composition and shows the selected
 * project, or the first one. Edits go through CabinetEditor and saveCabinet, which rewrite the
 * whole array into a copy of the book and save it. Saving is skipped while the book is locked or
 * unreadable, and the project count is kept between 1 and 40 because reading rejects any other
 * count.
 */
package store.tastyplay.wardrobedesk

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class MainActivity:ComponentActivity(){override fun onCreate(savedInstanceState:Bundle?){super.onCreate(savedInstanceState);setContent(content=MainActivityLambdas.proShell)}}

/**
 * Builds the first-run book, with schema 1 and one sample open cabinet: 1200 × 2000 × 500 mm, 16
 * mm panels, 2 sections of 3 shelves and a back panel. rememberDeskBook gets it as a function
 * reference, not as a ready value.
 */
internal fun wardrobeSeed() = JSONObject().put("schema", 1).put("projects", JSONArray()
  .put(Cabinet(deskId(), "Пример: открытый шкаф", 1200, 2000, 500, 16, 2, 3, true).json()))

@Composable fun WardrobeApp() {
  val context=LocalContext.current; val book=rememberDeskBook(::wardrobeSeed); val exporter=rememberDeskExporter()
  // A book must hold between 1 and 40 projects to be read
  val cabinets=runCatching{val values=book.document.getJSONArray("projects");require(values.length() in 1..40);(0 until values.length()).map{Cabinet.read(values.getJSONObject(it))}}
  val list=cabinets.getOrNull().orEmpty(); val selected=remember{mutableStateOf<String?>(null)}; val tab=remember{mutableStateOf("Чертёж")}; val editing=remember{mutableStateOf<Cabinet?>(null)}
  // If the selected id was deleted or never set, the first project is shown, so selected.value can
  // point at a missing id without harm.
  val cabinet=list.firstOrNull{it.id==selected.value}?:list.firstOrNull()
  DeskLayout("Шкаф по делу","Открытый корпус · размеры в миллиметрах"){
    // The tab labels also act as the tab keys, and the branches below compare tab.value with these
    // exact strings.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())){listOf("Чертёж","Детали","Проекты","Копия и помощь").forEach{TextButton({tab.value=it}){Text(it)}}}
    if(book.error.isNotBlank()||cabinets.isFailure)DeskNotice(book.error.ifBlank{"Книга повреждена; исходный файл сохранён"})
    if(tab.value=="Копия и помощь")DeskAbout(book,exporter)
    else if(tab.value=="Проекты"){
      // Only opens the editor with a copy of the current cabinet that has a new id; nothing is
      // stored until the editor's save succeeds. With no cabinet, a default 1200 × 2000 × 500 one
      // is copied.
      DeskAction("Новый вариант · PRO",list.size<40&&cabinets.isSuccess&&!book.locked){ProUi.guard(context as ComponentActivity,"Сохранённые варианты шкафа"){editing.value=(cabinet?:Cabinet(deskId(),"Шкаф",1200,2000,500,16,2,3,true)).copy(id=deskId(),name="Новый вариант")}}
      DeskNotice("Первый проект и все его размеры — бесплатно. Новые сохранённые варианты — PRO.")
      // Deleting the last project puts a fresh default cabinet in its place. An empty array would
      // fail the 1..40 check on the next read and hide every tab.
      LazyColumn(Modifier.weight(1f)){items(list,key={it.id}){item->DeskListCard(item.name,"${item.width} × ${item.height} × ${item.depth} мм · ${item.cells} сек.",{selected.value=item.id;tab.value="Чертёж"},{val rest=list.filterNot{it.id==item.id}.ifEmpty{listOf(Cabinet(deskId(),"Шкаф",1200,2000,500,16,2,3,true))};if(!book.locked)book.save(book.copy().put("projects",JSONArray().apply{rest.forEach{put(it.json())}}))})}}
    } else if(cabinet!=null&&tab.value=="Детали"){
      LazyColumn(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(6.dp)){
        item{Text(cabinet.name,style=MaterialTheme.typography.titleLarge);DeskNotice("Чистовые размеры без припуска, кромки, крепежа и фасадов. Глубина полки: глубина корпуса − 3 мм зазора − 3 мм при задней стенке.")}
        // Part sizes and areas come from Cabinet.parts(); this screen only formats them.
        items(cabinet.parts()){DeskListCard(it.name,"${it.count} шт. · ${it.a} × ${it.b} × ${it.thickness} мм · ${deskDecimal(it.area())} м²",null,null)}
        item{DeskAction("Ведомость деталей PDF · PRO"){
          val rows=listOf(cabinet.name,"Корпус: ${cabinet.width} × ${cabinet.height} × ${cabinet.depth} мм","")+cabinet.parts().map{"${it.name}: ${it.count} шт. · ${it.a} × ${it.b} × ${it.thickness} мм · ${deskDecimal(it.area())} м²"}+listOf("","Размеры номинальные, без припусков и кромки. Накладная задняя стенка 3 мм.","Зазор полки по глубине 3 мм. Схема не учитывает фасады, крепления, нагрузки, кривизну стен и раскрой листа.","Перед изготовлением проверьте конструкцию и размеры самостоятельно.")
          // A failure while the PDF is built or exported shows a toast instead of ending the app.
          runCatching{exporter(DeskOutput("cabinet-parts.pdf","application/pdf",deskPdf("Ведомость шкафа",rows)),true)}.onFailure{deskToast(context,"Документ не подготовлен")}}}
        // CSV rows mirror the PDF list, but area is written with toPlainString rather than
        // deskDecimal, so the column stays a plain number.
        item{DeskAction("Детали CSV · PRO"){val rows=listOf(listOf("Деталь","Количество","A мм","B мм","Толщина мм","Площадь м2"))+cabinet.parts().map{listOf(it.name,it.count.toString(),it.a.toString(),it.b.toString(),it.thickness.toString(),it.area().toPlainString())};exporter(DeskOutput("cabinet-parts.csv","text/csv",deskCsv(rows)),true)}}
      }
    } else if(cabinet!=null) Column(Modifier.weight(1f).verticalScroll(rememberScrollState())){
      // Every tab value other than the three above falls through to the drawing. When no cabinet
      // could be read, nothing is shown below the tabs.
      Text(cabinet.name,Modifier.padding(top=8.dp),style=MaterialTheme.typography.titleLarge); CabinetDrawing(cabinet)
      DeskNotice("${cabinet.width} × ${cabinet.height} × ${cabinet.depth} мм\nСекций: ${cabinet.cells} · полок в каждой: ${cabinet.shelves}\nЧистая ширина секций: ${cabinet.clearWidths().joinToString(" / ")} мм")
      DeskAction("Изменить размеры и полки",!book.locked){editing.value=cabinet}
      DeskNotice("Схема открытого корпуса. Двери, крепёж, нагрузки и раскрой листа не рассчитываются. Перед изготовлением проверьте размеры.")
    }
  }
  // The editor stays open when saveCabinet returns false, so the user can fix the values or
  // cancel. On success, the saved project becomes the selected one.
  editing.value?.let{base->CabinetEditor(base,{editing.value=null}){value-> if(saveCabinet(cabinets,book,list,context,value)){selected.value=value.id;editing.value=null;tab.value="Чертёж"}}}
}

private fun saveCabinet(cabinets:Result<List<Cabinet>>,book:DeskBook,list:List<Cabinet>,context:Context,cabinet:Cabinet):Boolean{
  if(cabinets.isFailure || book.locked) return false
  // Replaces the entry with the same id by removing it and appending the new one, so an edited
  // project moves to the end: [A, B] after editing A becomes [B, A'].
  val rest=list.filterNot{it.id==cabinet.id}+cabinet
  // Only a new variant can grow the list. With 40 projects saved it gives 41 and is refused.
  if(rest.size>40){deskToast(context,"Достигнут лимит 40 проектов");return false}
  return book.save(book.copy().put("projects",JSONArray().apply{rest.forEach{put(it.json())}}))
}

@Composable private fun CabinetEditor(cabinet:Cabinet,cancel:()->Unit,save:(Cabinet)->Unit){val context=LocalContext.current
  // The fields are keyed on cabinet.id, so opening the editor for another id resets them, while
  // recompositions for the same id keep what was typed.
  val name=remember(cabinet.id){mutableStateOf(cabinet.name)}; val width=remember(cabinet.id){mutableStateOf(cabinet.width.toString())}; val height=remember(cabinet.id){mutableStateOf(cabinet.height.toString())}
  val depth=remember(cabinet.id){mutableStateOf(cabinet.depth.toString())}; val thickness=remember(cabinet.id){mutableStateOf(cabinet.thickness.toString())}
  val cells=remember(cabinet.id){mutableStateOf(cabinet.cells.toString())}; val shelves=remember(cabinet.id){mutableStateOf(cabinet.shelves.toString())}; val back=remember(cabinet.id){mutableStateOf(cabinet.back)}
  // A non-numeric field makes toInt throw, and validate() may also throw. Either way getOrNull
  // gives null, and the toast below is shown instead of calling save.
  fun submit(){runCatching{Cabinet(cabinet.id,deskName(name.value),width.value.toInt(),height.value.toInt(),depth.value.toInt(),thickness.value.toInt(),cells.value.toInt(),shelves.value.toInt(),back.value).also{it.validate()}}.getOrNull()?.let(save)
    ?:deskToast(context,"Проверьте целые размеры: ширина 200–6000, высота 200–4000, глубина 150–1500, материал 8–40 мм; 1–6 секций и 0–12 полок")}
  DeskForm("Размеры шкафа",cancel,::submit){DeskField("Название",name.value,{name.value=it});DeskField("Ширина, мм",width.value,{width.value=it},true);DeskField("Высота, мм",height.value,{height.value=it},true);DeskField("Глубина, мм",depth.value,{depth.value=it},true);DeskField("Толщина корпуса, мм",thickness.value,{thickness.value=it},true);DeskField("Секций",cells.value,{cells.value=it},true);DeskField("Полок в каждой секции",shelves.value,{shelves.value=it},true);Row{Checkbox(back.value,{back.value=it});Text("Накладная задняя стенка 3 мм",Modifier.padding(top=12.dp))}}}

@Composable private fun CabinetDrawing(cabinet:Cabinet)=Canvas(Modifier.fillMaxWidth().height(330.dp).padding(12.dp)){
  // Fit the cabinet into the canvas, leaving room for the dimension labels
  val scale=min((size.width-56f)/cabinet.width,(size.height-56f)/cabinet.height); val w=cabinet.width*scale; val h=cabinet.height*scale; val origin=Offset((size.width-w)/2f,25f); val line=Color(0xFF58778A)
  drawRect(Color(0xFFE8EDF1),origin,Size(w,h)); drawRect(line,origin,Size(w,h),style=Stroke(2f))
  // The side panels are filled rectangles one scaled material thickness wide (16 mm × 0.2 = 3.2
  // px), laid over the outline stroke.
  val side=cabinet.thickness*scale; drawRect(line,origin,Size(side,h)); drawRect(line,origin+Offset(w-side,0f),Size(side,h))
  drawRect(line,origin,Size(w,side)); drawRect(line,origin+Offset(0f,h-side),Size(w,side))
  // x steps left to right through the inner width: section, divider, section, and so on.
  var x=origin.x+side
  // Shelves split the inner height evenly and are centred on their marks. With 3 shelves they sit
  // at 1/4, 2/4 and 3/4 of it, and each is at least 1 px tall so thin material stays visible.
  cabinet.clearWidths().forEachIndexed{index,item->val clearWidth=item*scale; repeat(cabinet.shelves){shelf->val y=origin.y+side+((h-2f*side)*(shelf+1)/(cabinet.shelves+1))-side/2f; drawRect(line,Offset(x,y),Size(clearWidth,side.coerceAtLeast(1f)))}
    // A divider is drawn only between sections, so a cabinet with n sections gets n − 1 dividers.
    x+=clearWidth; if(index<cabinet.cells-1){drawRect(line,Offset(x,origin.y+side),Size(side,h-2f*side)); x+=side}}
  // Text is drawn through the platform Paint and native canvas, so the 16 size is in pixels, not
  // sp.
  val paint=Paint(Paint.ANTI_ALIAS_FLAG).apply{textSize=16f;color=android.graphics.Color.rgb(43,67,85)}
  // The width label sits 23 px under the bottom-left corner, and the height label 5 px right of
  // the box at mid-height. The 56 px kept in the scale leaves room for both.
  drawContext.canvas.nativeCanvas.drawText("${cabinet.width} мм",origin.x,origin.y+h+23f,paint); drawContext.canvas.nativeCanvas.drawText("${cabinet.height} мм",origin.x+w+5f,origin.y+h/2f,paint)
}
