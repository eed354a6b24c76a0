/*
 * Draws the app's home-screen widgets and handles taps on them. Each refresh reads the current
 * event from appState, renders its remaining time and decoded text into a cached bitmap, and
 * pushes RemoteViews to every widget id the AppWidgetManager reports. All mutable state lives in
 * the companion Updater, so every provider instance shares it: known widget ids, per-widget
 * WidgetState, cached ClockCanvas bitmaps and prepared WidgetViews. refreshWidgets does all
 * drawing, and needsRedraw together with alarmRedrawPending decides whether views and canvases are
 * rebuilt or only refilled. Taps come back as broadcasts to onReceive, which either opens the main
 * activity or moves the event schedule on.
 */
package com.alrilin

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.alrilin.alrilin.appState
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar

class AfterminWidgetProvider : AppWidgetProvider() {
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    /**
     * Pairs a prepared RemoteViews with the widget id it is pushed to; refreshWidgets fills the
     * list of these only during a rebuild, and later refreshes reuse them.
     */
    class WidgetViews {
        var views: RemoteViews? = null
        var widgetId = 0
        var timeFormat: SimpleDateFormat? = null
        var dateFormat: SimpleDateFormat? = null
    }

    /**
     * Cached drawing surface for one rendered text, found by key (widgetId * 100 + 1 for the alarm
     * text), so repeated refreshes draw into the same bitmap.
     */
    class ClockCanvas {
        var bitmap: Bitmap? = null
        var canvas: Canvas? = null
        var paint: TextPaint? = null
        var width = 0
        var height = 0
        var key = 0
        var typeface: Typeface? = null
    }

    /**
     * Per-widget bookkeeping; -1 in minute and second marks "not yet drawn", which the rebuild
     * path in refreshWidgets sets back before each widget is drawn again.
     */
    class WidgetState {
        var widgetId = -1
        var minute = -1
        var second = -1
        var dirty = true
        var styleSettings: alrilin.StyleSettings = alrilin.StyleSettings()
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action!!
        // contains rather than equals, because createButtonIntent appends the widget id to this
        // action, e.g. "okopenthedoor42".
        if (action.contains("okopenthedoor")) {
            // Any tap forces the next refresh to rebuild views and clear the cached canvases.
            Updater.needsRedraw = true
            Updater.alarmRedrawPending = true
            // When firstLaunch is false the tap is used only to set it again and post an update
            // broadcast one second later; the tap itself is not acted on.
            if (!Updater.firstLaunch) { //restore if lost
                Updater.firstLaunch = true
                Updater.scheduleUpdate(context)
                return
            }
            val extras = intent.extras
            // bButton is true for the button view and false for the widget body, as set in
            // createButtonIntent.
            val bButton = extras!!.getBoolean("bButton")

            if (bButton) {
                val re_intent = Intent()
                re_intent.setClass(context, alrilin::class.java)
                // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front instead
                // of stacking a new one; NEW_TASK is needed because a broadcast receiver has no
                // activity context.
                re_intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                context.startActivity(re_intent)
            } else {
                appState.loadSettings(context)
                val current_event = appState.getCurrentEvent()
                // With no current event the events are reset and the countdown service is started
                // toward the start time's millis; otherwise that event is scheduled and the
                // service is told to end.
                if (current_event == null) {
                    appState.resetEvents()
                    appState.clearEvents(context)
                    Updater.alarmTime = appState.getEventMillis(appState.getStartTime())
                    Updater.startCountdownService(context)
                } else {
                    appState.scheduleEvent(context, current_event.getId(), true)
                    Updater.stopCountdownService(context)
                }
                // Settings are saved before the counter is bumped, and the state holding the
                // counter is saved last, so both changes reach storage before returning.
                appState.saveSettings(context)
                appState.setCounter(appState.getCounter() + 1)
                appState.saveState(context)
            }
        }
    }

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // alarmTime is set before the service starts, so updateWidget's remaining-time text counts
        // down to this event.
        val event: alrilin.AlarmData? = appState.getCurrentEvent()
        if (event == null) {
            Updater.stopCountdownService(context)
        } else {
            Updater.alarmTime = appState.getEventMillis(event)
            Updater.startCountdownService(context)
        }
        // Drawing happens after the service decision; refreshWidgets returns at once if another
        // refresh is still running.
        Updater.refreshWidgets(context, appWidgetManager)
    }

    companion object Updater {
        /**
         * Returns false for an id already known, so duplicate ids from the manager add nothing; a
         * new id takes a snapshot of the current style.
         */
        private fun addWidget(context: Context, widgetId: Int): Boolean {
            if (containsWidgetId(widgetId)) {
                return false
            }
            widgetIds!!.add(widgetId)
            val newWidgetSettings = WidgetState()
            newWidgetSettings.widgetId = widgetId
            newWidgetSettings.styleSettings = appState.getStyle()
            widgetSettings!!.add(newWidgetSettings)
            return true
        }

        /**
         * Replaces any cached canvas with the same key, keeping at most one canvas per key.
         * The old bitmap reference is dropped before removal.
         */
        private fun putClockCanvas(clockCanvas: ClockCanvas?) {
            val iter: MutableIterator<ClockCanvas> = clockCanvases!!.iterator()
            while (iter.hasNext()) {
                val canvas = iter.next()
                if (canvas.key == clockCanvas!!.key) {
                    canvas.bitmap = null
                    iter.remove()
                    break
                }
            }
            if (clockCanvas != null) clockCanvases!!.add(clockCanvas)
        }

        private fun clearClockCanvases() {
            for (canvas in clockCanvases!!) {
                canvas.bitmap = null
            }
            clockCanvases!!.clear()
        }

        /**
         * The same service is started for both start and stop; the "isend" extra tells it which.
         * Any failure to start is swallowed, so callers carry on.
         */
        fun stopCountdownService(context: Context) {
            try {
                val intentService = Intent(context, OnLock_ServiceCountdown::class.java)
                intentService.putExtra("isend", true)
                ContextCompat.startForegroundService(context, intentService)
            } catch (ex: Exception) {
            }
        }

        /**
         * Sends ACTION_APPWIDGET_UPDATE with the current widget ids to this provider, which the
         * base class passes to onUpdate; request code 0 means a later call replaces the earlier
         * pending broadcast.
         */
        fun scheduleUpdate(context: Context) {
            val intent = Intent(context, AfterminWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val widgetManager = AppWidgetManager.getInstance(context)
            val ids = widgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    AfterminWidgetProvider::class.java
                )
            )
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                ClockWidgetProvider.helper.broadcastFlag()
            )
            // Fires one second from now; the activity intent is used only as the alarm clock's
            // show intent on newer platforms.
            scheduleAlarm( //triggers brodcast to onReceive
                context,
                pendingIntent, Intent(context, alrilin::class.java),
                System.currentTimeMillis() + 1000
            )
        }

        /**
         * Mirrors stopCountdownService with "isend" false.
         */
        fun startCountdownService(context: Context) {
            try {
                val intentService = Intent(context, OnLock_ServiceCountdown::class.java)
                intentService.putExtra("isend", false)
                ContextCompat.startForegroundService(context, intentService)
            } catch (ex: Exception) {
            }
        }

        /**
         * Looks up a drawable by name at run time; a name with no resource gives 0.
         */
        private fun getDrawableId(context: Context, name: String): Int {
            return context.resources
                .getIdentifier(name, "drawable", context.packageName)
        }

        /**
         * Returns the first state with this id, or null if the id has no state.
         */
        private fun findWidgetSettings(widgetId: Int): WidgetState? {
            for (state in widgetSettings!!) {
                if (state.widgetId == widgetId) {
                    return state
                }
            }
            return null
        }

        /**
         * Order matters: detect day and minute changes, ensure the lists exist, sync known ids
         * with the manager, rebuild views if needsRedraw, then draw every prepared view.
         */
        fun refreshWidgets(context: Context, widgetManager: AppWidgetManager?) {
            if (widgetManager == null) return
            // Guards against re-entry; every exit path below clears the flag again.
            if (updateInProgress) return
            updateInProgress = true
            lastUpdateMillis = System.currentTimeMillis()
            val time = Calendar.getInstance()
            // HOUR is the 12-hour field, 0 to 11, which matches the division by 12 for hourAngle
            // further down.
            val hoursInt = time[Calendar.HOUR]
            val minutesInt = time[Calendar.MINUTE]
            val day = time[Calendar.DAY_OF_WEEK]
            val dayOfMonth = time[Calendar.DAY_OF_MONTH]
            // A new day forces a full rebuild including canvases; a new minute forces only a view
            // rebuild.
            if (lastDayOfMonth != dayOfMonth || lastDayOfWeek != day) {
                lastDayOfMonth = dayOfMonth
                lastDayOfWeek = day
                setRedraw(true)
                alarmRedrawPending = true
            }
            if (minutesInt != lastMinute) {
                lastMinute = minutesInt
                setRedraw(true)
            }
            if (widgetIds == null) {
                widgetIds = ArrayList()
            }
            if (widgetSettings == null) {
                widgetSettings = ArrayList()
            }
            if (clockCanvases == null) {
                clockCanvases = ArrayList()
            }
            if (widgetViews == null) {
                widgetViews = ArrayList()
            }
            // Emptying the lists makes every current id look new below, so addWidget re-adds each
            // one, which in turn raises alarmRedrawPending and leads to the canvases being
            // cleared.
            if (needsRedraw) {
                widgetIds!!.clear()
                widgetSettings!!.clear()
            }
            val ids = widgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    AfterminWidgetProvider::class.java
                )
            )
            // Ids the manager no longer reports are dropped together with their state.
            val widgetsChanged = removeStaleWidgets(ids)
            if (widgetsChanged) {
                setRedraw(true)
                alarmRedrawPending = true
            }
            for (widget in ids) {
                val added = addWidget(context, widget)
                if (added) {
                    setRedraw(true)
                    alarmRedrawPending = true
                }
            }
            if (needsRedraw) {
                try {
                    // Canvases are cleared only when alarmRedrawPending is set, because rendering
                    // reuses a canvas per key.
                    if (alarmRedrawPending) {
                        alarmRedrawPending = false
                        fullRebuild = true
                        clearClockCanvases()
                    }
                    // The service ticks only toward a current event; without one it stays stopped.
                    if (appState.getCurrentEvent() != null) startCountdownService(context)
                    appState.refreshAlarms(context)
                    // Views are rebuilt from scratch for the ids the manager reports now, so a
                    // removed widget gets no view.
                    widgetViews!!.clear()
                    for (id in ids) {
                        setRedraw(id, true)
                        // Resets the drawn time so each widget is treated as not yet drawn.
                        setSecond(id, -1)
                        setMinute(id, -1)
                        val rvs: RemoteViews =
                            RemoteViews(context.packageName, R.layout.hellowidget_layout1)
                        // Clears any colour, resource and bitmap left on the background view
                        // before updateWidget sets the check drawable on it.
                        rvs.setInt(
                            R.id.widgetlayoutbg, "setBackgroundColor",
                            Color.argb(0, 0, 0, 0)
                        )
                        rvs.setInt(
                            R.id.widgetlayoutbg, "setBackgroundResource",
                            android.R.color.transparent
                        )
                        rvs.setImageViewBitmap(R.id.widgetlayoutbg, null)
                        val style = appState.getStyle()
                        val widgetColors = style.getColors()
                        // Index 0 is alpha and 1 to 3 are red, green and blue of the widget
                        // background; indices 4 to 7 hold the text colour used in updateWidget.
                        rvs.setInt(
                            R.id.widgetlayout, "setBackgroundColor",
                            Color.argb(
                                widgetColors[0],
                                widgetColors[1],
                                widgetColors[2],
                                widgetColors[3]
                            )
                        )
                        // light backgrounds get the other button style
                        if (widgetColors[1] + widgetColors[2] + widgetColors[3] > 480.0) {
                            rvs.setInt(
                                R.id.mybutton, "setBackgroundResource",
                                R.drawable.imgbtn_states
                            )
                        } else {
                            rvs.setInt(
                                R.id.mybutton, "setBackgroundResource",
                                R.drawable.imgbtn_states1
                            )
                        }
                        val wView = WidgetViews()
                        wView.views = rvs
                        wView.widgetId = id
                        wView.timeFormat = null
                        wView.dateFormat = null
                        // Body and button use separate request codes (their view ids) and actions
                        // carrying the widget id, so each widget's two PendingIntents stay
                        // distinct.
                        rvs.setOnClickPendingIntent(
                            R.id.widgetlayout,
                            createButtonIntent(context, R.id.widgetlayout, id, ids, false)
                        )
                        rvs.setOnClickPendingIntent(
                            R.id.mybutton,
                            createButtonIntent(context, R.id.mybutton, id, ids, true)
                        )
                        widgetViews!!.add(wView)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // A failed rebuild re-arms both flags and releases the re-entry guard before
                    // returning, so the next call tries a full rebuild again.
                    setRedraw(true)
                    alarmRedrawPending = true
                    updateInProgress = false
                    return
                }
            }
            val seconds = time[Calendar.SECOND]
            val millis = time[Calendar.MILLISECOND].toFloat()
            // Fractions of a full turn: at 3:15:30.500, secondAngle = 30/60 + 0.5/60 ≈ 0.508,
            // minuteAngle = 15/60 + 0.508/60 ≈ 0.258, hourAngle = 3/12 + 0.258/12 ≈ 0.272.
            secondAngle = seconds / 60.0f + millis / 1000.0f / 60.0f
            minuteAngle = minutesInt / 60.0f + secondAngle / 60.0f
            hourAngle = hoursInt / 12.0f + minuteAngle / 12.0f
            // Runs on every call, not only after a rebuild, so the remaining-time text is redrawn
            // each refresh with the views prepared last time.
            for (wView in widgetViews!!) {
                val state = findWidgetSettings(wView.widgetId)
                setRedraw(wView.widgetId, true)
                setSecond(wView.widgetId, seconds)
                setMinute(wView.widgetId, minutesInt)
                updateWidget(context, widgetManager, wView, state)
            }
            // Clearing the flag here means the next call rebuilds the views only if something
            // marks them dirty again; a failed widget update above keeps it set for that rebuild.
            setRedraw(alarmRedrawPending)
            updateInProgress = false
        }

        private fun updateWidget(
            context: Context,
            widgetManager: AppWidgetManager,
            wView: WidgetViews,
            state: WidgetState?
        ) {
            try {
                val rvs: RemoteViews? = wView.views
                // A missing view means the prepared list is stale; flags are raised so the next
                // refresh rebuilds it.
                if (rvs == null) {
                    setRedraw(true)
                    alarmRedrawPending = true
                    return
                }
                val event: alrilin.AlarmData? =
                    appState.getCurrentEvent()
                val now = System.currentTimeMillis()
                // Remaining millis until alarmTime, negative once it has passed; formatRemaining
                // turns it into the shown text.
                val elapsed = alarmTime - now
                var alarmText = "\n" + appState.getStringByName(context, "Noalarms")
                if (event != null) {
                    // Event text is stored URL-encoded and is decoded as UTF-8 before drawing.
                    val decodedText = URLDecoder.decode(
                        event.getEncodedText(), "UTF-8"
                    )
                    alarmText = "\n" + appState.formatRemaining(context, elapsed, false) +
                            "\n" + decodedText
                }
                val style = appState.getStyle()
                val widgetColor = style.getColors()
                val fgcolor = Color.argb(widgetColor[4], widgetColor[5], widgetColor[6], widgetColor[7])
                val fontSize = style.getFontSize()
                rvs.setImageViewBitmap(
                    R.id.widgettextName, renderClockText(
                        context,
                        alarmText,
                        fontSize, fgcolor,
                        state!!.widgetId * 100 + 1,
                        3
                    )
                )
                // The background shows one drawable when an event exists and another when none
                // does.
                val id: Int = if (event != null) {
                    this.getDrawableId(context, "clockchecko")
                } else {
                    this.getDrawableId(context, "clockcheckx")
                }
                rvs.setInt(R.id.widgetlayoutbg, "setBackgroundResource", id)
                // Pushes the full RemoteViews, so every setting made on rvs in the rebuild and
                // here reaches the widget.
                widgetManager.updateAppWidget(wView.widgetId, wView.views)
            } catch (ex: Exception) {
                ex.printStackTrace()
                setRedraw(true)
                alarmRedrawPending = true
            }
        }

        /**
         * Returns the bitmap of the canvas for key, creating it when none is cached or needsRedraw
         * is set; on failure it still returns whatever bitmap the canvas had, possibly null.
         */
        private fun renderClockText(
            context: Context,
            txt: String,
            fontsize: Float,
            color: Int,
            key: Int,
            kind: Int
        ): Bitmap? {
            var txt: String = txt
            var fontsize: Float = fontsize
            // A zero size would give a zero text size, so it becomes 1 with empty text and the
            // result is a cleared, transparent bitmap.
            if (fontsize == 0f) {
                fontsize = 1F
                txt = ""
            }
            var placeOnCanvasX = 0f
            var placeOnCanvasY = 0f
            var myCanvas: ClockCanvas? = null
            try {
                val displayMetrics = context.resources.displayMetrics
                val widgetWidth: Int
                val widgetHeight: Int
                // In landscape the display's width and height swap, so the swap here keeps the
                // canvas sized as if the device were upright.
                when (context.resources.configuration.orientation) {
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        widgetWidth = displayMetrics.heightPixels
                        widgetHeight = displayMetrics.widthPixels
                    }

                    Configuration.ORIENTATION_PORTRAIT -> {
                        widgetWidth = displayMetrics.widthPixels
                        widgetHeight = displayMetrics.heightPixels
                    }

                    else -> {
                        widgetWidth = displayMetrics.widthPixels
                        widgetHeight = displayMetrics.heightPixels
                    }
                }
                val factor_x = 0.5f
                val factor_x1 = 0.90f
                val factor_y = 0.25f
                val factor_y1 = 0.33f

                for (i in clockCanvases!!.indices) {
                    val mine = clockCanvases!![i]
                    if (mine.key == key) {
                        myCanvas = mine
                        break
                    }
                }
                // a cached canvas is reused unless a full redraw is pending
                if (myCanvas == null || needsRedraw) {
                    val mc = ClockCanvas()
                    myCanvas = mc
                    mc.key = key
                    // kind 1 is a wide strip, for example 1080×2400 gives 972×198. Otherwise the
                    // canvas is half-size: 540×1200.
                    if (kind == 1) {
                        mc.width = (widgetWidth * factor_x1).toInt() //canvas dimensions
                        mc.height = (widgetHeight * factor_y * factor_y1).toInt() //canvas dimensions
                    } else {
                        mc.width = (widgetWidth * factor_x).toInt()
                        mc.height = (widgetHeight * factor_x).toInt()
                    }
                    mc.bitmap = Bitmap.createBitmap(
                        mc.width, mc.height,
                        Bitmap.Config.ARGB_8888
                    )
                    mc.canvas = Canvas(mc.bitmap!!)
                    mc.paint = TextPaint()
                    val style = appState.getStyle()
                    val font_index = style.getFontType()
                    // Font choice by index: 0 to 2 are built-in faces, 3 loads an asset font, any
                    // other value loads a font file from the app's files directory, which throws
                    // if it is absent and lands in the catch.
                    mc.typeface = when (font_index) {
                        0 -> {
                            Typeface.DEFAULT
                        }

                        1 -> {
                            Typeface.DEFAULT_BOLD
                        }

                        2 -> {
                            Typeface.SERIF
                        }

                        3 -> {
                            Typeface.createFromAsset(
                                context.assets,
                                "fonts/BebasNeue.otf"
                            )
                        }

                        else -> {
                            Typeface.createFromFile(
                                File(
                                    context.filesDir.toString(),
                                    "okfont1.ttf"
                                )
                            )
                        }
                    }
                    mc.paint!!.isAntiAlias = true
                    mc.paint!!.isSubpixelText = true
                    mc.paint!!.typeface = mc.typeface
                    mc.paint!!.style = Paint.Style.FILL
                    mc.paint!!.color = color
                    // Font size is in dp: 14 at density 2.75 gives 38.5, truncated to 38 pixels.
                    val textSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, fontsize,
                        context.resources.displayMetrics
                    ).toInt()
                    mc.paint!!.textSize = textSize.toFloat()
                    mc.paint!!.textAlign = Paint.Align.CENTER
                    // Stores the new canvas, replacing any older one with the same key.
                    putClockCanvas(mc)
                }
                val mine = myCanvas!!
                if (mine.canvas == null || mine.paint == null) {
                    return null
                }
                // Clears the previous text, since the bitmap is reused.
                mine.canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // Text starts a tenth of the way down: a 1200-pixel-high canvas puts it at y =
                // 120.
                placeOnCanvasY = (mine.height / 10).toFloat()
                var center = 0.5
                // Longer texts of kind 3 are left-aligned near the edge, at 1% of the width.
                // Shorter texts are centred at 50%.
                if (txt.length > 5 && kind == 3) {
                    mine.paint!!.textAlign = Paint.Align.LEFT
                    center = 0.01
                } else {
                    mine.paint!!.textAlign = Paint.Align.CENTER
                }
                // With the 540-pixel-wide canvas, centre alignment gives x = 270 and left
                // alignment gives x = 5.
                placeOnCanvasX = (mine.width * center).toInt().toFloat() //center
            } catch (ex: Exception) {
                ex.printStackTrace()
                setRedraw(true)
                return myCanvas?.bitmap
            }
            try {
                val mine = myCanvas!!
                // StaticLayout wraps the text at the canvas width and honours the "\n" breaks in
                // the alarm text.
                val layout: StaticLayout = StaticLayout(
                    txt, mine.paint!!, mine.width,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
                )
                // save and restore keep the translation from carrying over to the next draw on
                // this reused canvas.
                mine.canvas!!.save()
                //translate to the text position
                mine.canvas!!.translate(placeOnCanvasX, placeOnCanvasY)
                layout.draw(mine.canvas)
                mine.canvas!!.restore()
            } catch (ex: Exception) {
                ex.printStackTrace()
                setRedraw(true)
            }
            return myCanvas?.bitmap
        }

        /**
         * Sets the global redraw flag that refreshWidgets and renderClockText read; the
         * two-argument overload sets one widget's dirty flag instead.
         */
        fun setRedraw(dirty: Boolean) {
            needsRedraw = dirty
        }

        /**
         * Builds the tap broadcast for one view of one widget; bButton tells onReceive whether to
         * open the activity or advance the schedule.
         */
        private fun createButtonIntent(
            context: Context,
            buttonId: Int, widget: Int, allWidgets: IntArray,
            createIntentButton: Boolean
        ): PendingIntent {
            val intentClick = Intent(context, AfterminWidgetProvider::class.java)
            intentClick.action = "okopenthedoor" + widget
            intentClick.putExtra("viewId", buttonId)
            intentClick.putExtra("appWidgetIds", allWidgets)
            intentClick.putExtra("bButton", createIntentButton)
            return PendingIntent.getBroadcast(
                context,
                buttonId,
                intentClick, ClockWidgetProvider.helper.broadcastFlag()
            )
        }

        /**
         * Collects ids first and removes afterwards, so widgetIds is not changed while it is being
         * scanned; returns true if any id was removed.
         */
        private fun removeStaleWidgets(allWidgets: IntArray): Boolean {
            var changed = false
            val toBeRemoved: MutableList<Int> = ArrayList()
            for (i in widgetIds!!.indices) {
                var contains = false
                for (j in allWidgets.indices) {
                    if (allWidgets[j] == widgetIds!![i]) {
                        contains = true
                        break
                    }
                }
                if (!contains) {
                    toBeRemoved.add(widgetIds!![i])
                }
            }
            for (i in toBeRemoved.indices) {
                val rem = removeWidget(toBeRemoved[i])
                if (rem) changed = true
            }
            return changed
        }

        private fun containsWidgetId(id: Int): Boolean {
            for (i in widgetIds!!.indices) {
                if (widgetIds!![i] == id) return true
            }
            return false
        }

        /**
         * Removes the first matching id and every state with that id; returns false if the id was
         * unknown.
         */
        private fun removeWidget(id: Int): Boolean {
            val iter = widgetIds!!.iterator()
            while (iter.hasNext()) {
                val i = iter.next()
                if (i == id) {
                    iter.remove()
                    val iter1 = widgetSettings!!.iterator()
                    while (iter1.hasNext()) {
                        val state = iter1.next()
                        if (state.widgetId == id) {
                            iter1.remove()
                        }
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Updates only the first state with this id and does nothing if none matches; setSecond
         * and setRedraw(widgetId, ...) below work the same way.
         */
        private fun setMinute(widgetId: Int, minute: Int) {
            for (state in widgetSettings!!) {
                if (state.widgetId == widgetId) {
                    state.minute = minute
                    break
                }
            }
        }

        private fun setSecond(widgetId: Int, second: Int) {
            for (state in widgetSettings!!) {
                if (state.widgetId == widgetId) {
                    state.second = second
                    break
                }
            }
        }

        private fun setRedraw(widgetId: Int, redraw: Boolean) {
            for (state in widgetSettings!!) {
                if (state.widgetId == widgetId) {
                    state.dirty = redraw
                    break
                }
            }
        }

        /**
         * On API 21 and up the alarm is set with setAlarmClock, which fires pendingIntent at the
         * time and shows myIntent as the alarm's activity; KitKat uses an exact wakeup alarm, and
         * older versions the plain set.
         */
        fun scheduleAlarm(
            context: Context, pendingIntent: PendingIntent?,
            myIntent: Intent, timeInMillis: Long
        ) {
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                val pi: PendingIntent? = PendingIntent.getActivity(
                    context, 0, myIntent,
                    ClockWidgetProvider.helper.activityFlag()
                )
                mgr.setAlarmClock(AlarmManager.AlarmClockInfo(timeInMillis, pi), pendingIntent)
            } else if (sdk >= Build.VERSION_CODES.KITKAT) {
                mgr.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
            } else {
                mgr[AlarmManager.RTC_WAKEUP, timeInMillis] = pendingIntent
            }
            // Before API 21 there is no setAlarmClock, so an ALARM_CHANGED broadcast with alarmSet
            // true is sent instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val i = Intent("android.intent.action.ALARM_CHANGED")
                i.putExtra("alarmSet", true)
                context.sendBroadcast(i)
            }
        }

        /**
         * Starts true, so the first refresh builds views and canvases.
         */
        var needsRedraw = true
            private set
        /**
         * Ids known from the last sync with the AppWidgetManager, kept parallel to widgetSettings.
         */
        private var widgetIds: ArrayList<Int>? = ArrayList()
        private var clockCanvases: ArrayList<ClockCanvas>? = ArrayList()
        private var widgetSettings: ArrayList<WidgetState>? = ArrayList()
        /**
         * Starts null and is created on the first refresh; it holds views only after a rebuild.
         */
        private var widgetViews: ArrayList<WidgetViews>? = null
        private var lastDayOfMonth = -1
        private var lastDayOfWeek = -1
        private var lastMinute = -1
        private var secondAngle = 0f
        private var minuteAngle = 0f
        private var hourAngle = 0f
        private var fullRebuild = true
        private var updateInProgress = false
        private var lastUpdateMillis: Long = 0
        private var firstLaunch = true
        /**
         * Target time in epoch millis that the remaining-time text counts down to; set in onUpdate
         * and onReceive.
         */
        var alarmTime: Long = 0
            private set
        /**
         * Public and raised in many places; when set during a rebuild it clears all cached
         * canvases and then goes back to false.
         */
        var alarmRedrawPending = true
    }
}
