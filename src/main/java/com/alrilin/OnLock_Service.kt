/*
 * Runs a foreground service that keeps an ongoing notification drawn like the alarm widget and,
 * where drawing over other apps is allowed, a draggable floating alarm window with two helper
 * button windows. The companion holds the shared state. onCreate stores the service as appContext
 * and creates a Handler. Each onStartCommand then starts the foreground notification, runs one
 * RefreshTask tick and shows the overlays. RefreshTask reposts itself every second. On each tick
 * it polls for permissions that earlier intents requested, ends still long presses, and decides
 * when to redraw the countdown label or rebuild the notification. Touches on any overlay window go
 * through one shared state machine, which moves the window, saves its position and removes every
 * window when released over the toggle button.
 */
package com.alrilin

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.ArrayList
import java.util.Calendar

/**
 * The service keeps no fields of its own. Views, counters, timers and the Handler live in the
 * companion, so a newly created instance finds whatever earlier instances left there, apart from
 * what onCreate replaces.
 */
@SuppressLint("Registered")
class OnLock_Service : Service() {

    /**
     * Binding is not offered; the service is only driven by intents handled in onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Display metrics are read again first, because refreshLayout and showOverlays place every
     * window from screenWidth and screenHeight. refreshLayout is skipped until onCreate has set
     * appContext.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenSize()
        appContext?.let { refreshLayout(it) }
        OverlayController.showOverlaysIfReady(this)
    }

    override fun onCreate() {
        super.onCreate()
        // appContext must be set first: showOverlaysIfReady returns early while it is null, and
        // most companion methods read it with !!.
        appContext = this
        updateScreenSize()
        running = true
        // A receiver left by an earlier registration is dropped first. If unregistering throws,
        // the old object stays in screenReceiver and the elvis below registers that same object
        // again instead of creating a second one.
        unregisterScreenReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        val receiver = screenReceiver ?: ScreenStateReceiver().also { screenReceiver = it }
        registerReceiver(receiver, filter)
        // Handler() binds to the looper of the calling thread, here the main thread that runs
        // onCreate, so RefreshTask and the window changes it triggers run on the UI thread.
        handler = Handler()
        alrilin.loadWidgetIds(this)
    }

    private fun updateScreenSize() {
        landscape = resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
        // displayMetrics reports the current width and height in pixels, which swap on rotation;
        // every overlay position in the companion is derived from these two numbers.
        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        scaleX = 1.0f * screenWidth / 1440
        scaleY = 1.0f * screenHeight / 2560
    }

    /**
     * Errors from unregisterReceiver, for example for a receiver not registered with this context,
     * are swallowed; screenReceiver is cleared only when the call succeeds.
     */
    private fun unregisterScreenReceiver() {
        screenReceiver?.let {
            try {
                unregisterReceiver(it)
                screenReceiver = null
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterScreenReceiver()
        // cancelOverlayRefresh keeps the task while a permission check is pending, so the task is
        // also removed here: it must not outlive the service, nor must its overlay windows.
        OverlayController.cancelOverlayRefresh()
        refreshTask?.let { handler?.removeCallbacks(it) }
        // Passing true removes all four overlay windows and nulls their fields, so the next
        // showOverlays call starts from new views.
        OverlayController.removeOverlayViews(this, true)
        running = false
    }

    /**
     * Each start first cancels and reposts notification -2 through startForegroundNotification,
     * then runs one RefreshTask tick and shows the overlays. The appContext!! below holds because
     * onCreate always runs before the first onStartCommand.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        OverlayController.cancelNotification(this)
        OverlayController.startForegroundNotification(this)

        OverlayController.refreshAll()
        showOverlays(appContext!!)

        // Makes the next tick call updateTimeText, so the floating label is redrawn within a
        // second even when no minute or second boundary would trigger it.
        refreshPending = true
        val alarms = alrilin.alarmList()
        val rowCount = alrilin.settings().layoutStyle()
        // buildWidgetUpdate posts under the id it is given, so -2 replaces the plain foreground
        // notification with the widget-styled one when there are rows or alarms. With
        // pendingAlarmIndex set, a second build replaces it again, with every row showing that
        // alarm.
        if (rowCount > 0 || alarms.size > 0) {
            OverlayController.buildWidgetUpdate(this, -2, false)
        }
        if (pendingAlarmIndex != -1) {
            OverlayController.buildWidgetUpdate(this, -2, true)
        }

        // Restarted by the system without an intent: register the screen receiver again
        if (intent == null) {
            unregisterScreenReceiver()
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            screenReceiver = ScreenStateReceiver()
            registerReceiver(screenReceiver, filter)
        } else if (intent.extras != null) {
            // An isend extra ends the service: stopForeground(true) also removes the notification,
            // and onDestroy then removes the overlay windows.
            if (intent.extras!!.getBoolean("isend")) {
                stopForeground(true)
                stopSelf()
            } else {
                // A request raises a miss counter only while the permission is still missing.
                // RefreshTask sees the counter differ from its checked twin and polls every
                // second. Once access is granted, it opens the main activity and copies the miss
                // count over.
                if (intent.extras!!.getBoolean("bPermission") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val bResult = Settings.canDrawOverlays(appContext!!)
                    if (!bResult)
                        overlayMissCount++
                }
                if (intent.extras!!.getBoolean("bPermission1") && !alrilin.hasUsageAccess(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    usageMissCount++
                }

                // Intents that have extras but no action stop here, after any permission counters
                // were raised.
                val myAction = intent.action ?: return START_STICKY

                alrilin.refreshAlarms(appContext!!)
                // The bare action takes the index from its requestCode extra. Otherwise a numeric
                // suffix gives the index: com.alrilin.gogogo17 gives 17 after 18 comparisons. Any
                // other action, the home-key one included, runs through all 400 candidates and
                // gives -1.
                val alarmIndex: Int =
                    if (myAction == "com.alrilin.gogogo") {
                        intent.getIntExtra("requestCode", -1)
                    } else {
                        var idx = 0
                        while (idx < 400 && myAction != "com.alrilin.gogogo$idx") {
                            idx++
                        }
                        if (idx >= 400) -1 else idx
                    }

                // Home-key requests carry their command in requestCode. -4 clears the alarm state
                // without opening anything. -3 and -2 open the main activity with different Uniqid
                // extras, and any other value opens it with no Uniqid at all.
                if (myAction == "com.alrilin.gogogohomekey") {
                    val keycode = intent.getIntExtra("requestCode", -1)
                    if (keycode == -4) {
                        alrilin.refreshAlarms(appContext!!)
                        alrilin.resetAlarmIndex(appContext!!)
                        alrilin.clearAlarm(appContext!!)
                        return START_STICKY
                    }
                    val homeIntent = Intent()
                    homeIntent.setClass(appContext!!, alrilin::class.java)
                    if (keycode == -3) {
                        homeIntent.putExtra("Uniqid", "gogogohomekey1")
                    } else if (keycode == -2) {
                        homeIntent.putExtra("Uniqid", "gogogohomekey")
                    }
                    // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP
                    // with CLEAR_TOP brings an existing instance forward and hands it the intent
                    // instead of stacking a new copy.
                    homeIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    appContext!!.startActivity(homeIntent)
                    return START_STICKY
                }
                // Indices outside 0 to 399 open nothing. That includes the -1 from an unmatched
                // action or from a missing requestCode extra.
                if (alarmIndex >= 0 && alarmIndex < 400) {
                    val alarmIntent = Intent()
                    alarmIntent.setClass(appContext!!, alrilin::class.java)
                    alarmIntent.putExtra("Uniqid", "AlarmReceiver")
                    alarmIntent.putExtra("alarmindex", alarmIndex)
                    alarmIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    appContext!!.startActivity(alarmIntent)
                }
            }
        }

        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand with a null intent, which is the branch above that registers the screen
        // receiver again.
        return START_STICKY
    }

    /**
     * Holds the overlay windows, touch tracking, tick timers and notification building in static
     * fields. These outlive any single service instance and are reachable from the receiver class
     * below through OverlayController.
     */
    companion object OverlayController {

        /**
         * The action encodes the widget id, for example clicknotification-2 for id -2, which
         * switchButtonListener parses back. The viewId doubles as the PendingIntent request code,
         * so the row button and the whole-widget area get separate PendingIntents.
         */
        private fun createButtonIntent(
            context: Context,
            viewId: Int,
            requestCode: Int,
            bButton: Boolean,
            nStatusRow: Int
        ): PendingIntent {
            val clickIntent =
                Intent(context, switchButtonListener::class.java).apply {
                    action = "clicknotification$requestCode"
                    putExtra("viewId", viewId)
                    putExtra("bButton", bButton)
                    putExtra("nStatusRow", nStatusRow)
                }

            return PendingIntent.getBroadcast(
                context,
                viewId,
                clickIntent,
                ClockWidgetProvider.getPendingIntentFlags()
            )
        }

        /**
         * Scales the dial image width by textScale read as a percentage: a 300 px wide dial at
         * textScale 40 gives 120 px. The bitmap is decoded once and then kept in dialBitmap.
         */
        private fun computeDialWidth(context: Context): Int {
            val dialPercent = alrilin.settings().textScale()
            val widthFactor = dialPercent / 100.0f

            if (dialBitmap == null) {
                dialBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.whitedial)
            }
            return (dialBitmap!!.width * widthFactor).toInt()
        }

        /**
         * Converts a position stored as 0 to 200 per axis into pixels, where 100 is the middle of
         * the screen: dialX 50 on a 1080 px wide screen gives posX 270. bSaved reads the values
         * stored in settings; otherwise the last touch percentages are used. Values outside the
         * range are clamped to the screen edges.
         */
        private fun updateDialPosition(context: Context, bSaved: Boolean) {
            if (dialBitmap == null) {
                dialBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.whitedial)
            }
            var dialPercentX: Int
            var dialPercentY: Int
            if (bSaved) {
                dialPercentX = alrilin.settings().dialX()
                dialPercentY = alrilin.settings().dialY()
            } else {
                dialPercentX = percentX.toInt()
                dialPercentY = percentY.toInt()
            }
            if (dialPercentX > 200) {
                dialPercentX = 200
            } else if (dialPercentX < 0) {
                dialPercentX = 0
            }
            if (dialPercentY > 200) {
                dialPercentY = 200
            } else if (dialPercentY < 0) {
                dialPercentY = 0
            }

            var newPosX = (screenWidth * (dialPercentX / 200.0f)).toInt()
            var newPosY = (screenHeight * (dialPercentY / 200.0f)).toInt()
            val edgeOffset = dialBitmap!!.width * 0
            computeDialWidth(context)
            if (bSaved) {
                newPosX -= (200 - (200 - alrilin.settings().dialX())) * edgeOffset / 200
                newPosY -= edgeOffset * (200 - (200 - alrilin.settings().dialY())) / 200
            } else {
                newPosX -= (200 - (200 - percentX.toInt())) * edgeOffset / 200
                newPosY -= edgeOffset * (200 - (200 - percentY.toInt())) / 200
            }
            // posX and posY are pixel coordinates from the top-left corner, not window offsets.
            // layoutDragViews and handleTouchHit convert or compare them.
            posX = newPosX
            posY = newPosY
        }

        /**
         * Acts only on a change: entering the toggle button's square while not pressed, or leaving
         * it while pressed. The square matches layoutButtonViews. On a 2400 px tall screen the
         * button is 200 px, centred horizontally, with its centre at y 2060, so a hit needs y
         * strictly between 1960 and 2160.
         */
        private fun handleTouchHit(context: Context, dialX: Int, dialY: Int) {
            // Nothing can be hit before the toggle window exists.
            toggleLayout ?: return
            val buttonSize = screenHeight / 12
            val screenXCenter = screenWidth / 2
            val halfButton = buttonSize / 2

            val buttonPressed: Boolean
            if (dialX > screenXCenter - halfButton &&
                dialX < screenWidth / 2 + halfButton &&
                dialY > screenHeight - (buttonSize.toDouble() * 1.7).toInt() - halfButton &&
                dialY < screenHeight - (buttonSize.toDouble() * 1.7).toInt() + halfButton
            ) {
                if (pressed) return
                buttonPressed = true
            } else {
                if (!pressed) return
                buttonPressed = false
            }

            pressed = buttonPressed
            tintToggleButton(context, buttonPressed)
            // setBackgroundResource ignores a call with the resource already set. Switching to
            // stripe_gray first makes the second call load btcolor again, with the tint just
            // applied.
            toggleLayout!!.setBackgroundResource(
                ClockWidgetProvider.getDrawableId(appContext!!, "stripe_gray")
            )
            toggleLayout!!.setBackgroundResource(
                ClockWidgetProvider.getDrawableId(appContext!!, "btcolor")
            )
        }

        /**
         * Shared touch state machine for all four windows. touchDownTime is 0 when idle, a
         * timestamp while a touch is held, and -1 once RefreshTask has ended a still press. A
         * touch only starts moving the window after 200 ms. The result is true only for a release
         * after more than 200 ms, which tells onAlarmTouch not to treat it as a tap.
         */
        @SuppressLint("NewApi")
        private fun handleTouchAction(action: Int, event: MotionEvent, view: View): Boolean {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // A DOWN restarts timing only from the idle or ended state. It also arms
                    // snapEnabled, so RefreshTask may end the press if the finger then stays still
                    // for 500 ms.
                    if (touchDownTime == 0L || touchDownTime == -1L) {
                        touchDownTime = System.currentTimeMillis()
                        snapEnabled = true
                    }
                    downRawX = event.rawX
                    downRawY = event.rawY
                    // Makes the first qualifying MOVE compute the drag offset, once per touch.
                    dragStartPending = true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    exitLayout?.visibility = View.GONE
                    toggleLayout?.visibility = View.GONE
                    // pressed is true only when the finger was last over the toggle button.
                    // Releasing there stores the touch-down point as the position, sets status 0
                    // and removes every overlay window.
                    if (pressed) {
                        pressed = false
                        updateSliderPosition(downRawX, downRawY, true)
                        updateDialPosition(appContext!!, true)
                        alrilin.settings().setStatus(0)
                        removeOverlayViews(appContext!!, true)
                    }
                    // When RefreshTask has set touchDownTime to -1, this difference is huge, so a
                    // still press it ended also takes the save-and-return-true path.
                    val elapsed = System.currentTimeMillis() - touchDownTime
                    touchDownTime = 0L
                    // A touch longer than 200 ms counts as a drag or long press, and returning
                    // true stops onAlarmTouch from treating it as a tap that toggles largeMode.
                    // The position and status it may have changed are saved.
                    if (elapsed > 200) {
                        alrilin.settings.saveSettings(appContext!!)
                        lastMoveTime = 0L
                        pendingTapTime = 0L
                        return true
                    }
                    // A quick tap records its release time here, so MOVE events arriving less than
                    // 500 ms after it are dropped.
                    lastMoveTime = System.currentTimeMillis()
                }

                MotionEvent.ACTION_MOVE -> {
                    val eventTime = System.currentTimeMillis()
                    // -1 means RefreshTask ended this press, so further moves are ignored until
                    // the next DOWN.
                    if (touchDownTime == -1L) return false
                    // A MOVE without a DOWN seen first starts the timer here instead.
                    if (touchDownTime == 0L) {
                        touchDownTime = eventTime
                        return false
                    }
                    // Each dropped move also refreshes lastMoveTime. A drag begun right after a
                    // tap, with moves every few milliseconds, therefore stays ignored until a gap
                    // of 500 ms occurs.
                    if (eventTime - lastMoveTime < 500) {
                        lastMoveTime = eventTime
                        return false
                    }
                    if (eventTime - touchDownTime > 200) {
                        // The first drag move keeps the window's current offset from the finger.
                        // Take the window at savedX -100 and a touch at raw x 600 on a 1080 px
                        // screen: posX becomes 599, the finger maps to -540 + 599 = 59, and
                        // dragOffsetX is -159. layoutDragViews then puts the window back at -100
                        // rather than under the finger.
                        if (dragStartPending) {
                            dragStartPending = false
                            updateSliderPosition(downRawX, downRawY, true)
                            updateDialPosition(view.context, true)
                            val dialLeft = -screenWidth / 2.0f + posX
                            val dialTop = -screenHeight / 2.0f + posY
                            dragOffsetX = savedX - dialLeft
                            dragOffsetY = savedY - dialTop
                        }

                        val currentX = event.rawX
                        val currentY = event.rawY
                        // Staying within 20 px of the touch-down point counts as still: before 500
                        // ms nothing moves. After that the window follows without showing the
                        // buttons, unless RefreshTask has already ended the press. Leaving the box
                        // clears snapEnabled and shows the toggle and exit buttons.
                        if (Math.abs(downRawX - currentX) < 20 && Math.abs(downRawY - currentY) < 20) {
                            if (eventTime - touchDownTime < 500) return false
                        } else {
                            snapEnabled = false
                            exitLayout?.visibility = View.VISIBLE
                            toggleLayout?.visibility = View.VISIBLE
                        }

                        // Every drag move writes the position into settings, repositions the dial
                        // windows and checks whether the finger is over the toggle button.
                        // Settings reach storage only through saveSettings on release.
                        updateSliderPosition(currentX, currentY, true)
                        updateDialPosition(view.context, true)
                        layoutDragViews(view.context, posX, posY)
                        handleTouchHit(view.context, posX, posY)
                    }
                }
            }

            return false
        }

        /**
         * textScale below 1 turns the overlay off and removes its windows. Without overlay
         * permission on API 23 and later, it returns and leaves any existing windows in place.
         * Otherwise each of the four views is created once with its touch listener and reused
         * afterwards, and all are placed by refreshLayout.
         */
        @SuppressLint("ClickableViewAccessibility", "InflateParams", "NewApi")
        private fun showOverlays(context: Context) {
            if (alrilin.settings().textScale() < 1) {
                removeOverlayViews(context, true)
                return
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                return
            }

            // Tints are set before the backgrounds below, so views created or refreshed here load
            // drawables carrying the current colours.
            applyButtonTints(context)

            removeOverlayViews(context, false)
            if (alarmView == null) {
                alarmView = TextView(context)
                alarmView!!.gravity = Gravity.CENTER
                alarmView!!.setBackgroundColor(Color.argb(0, 0, 0, 0))
                alarmView!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "alarm")
                )
                alarmView!!.setOnTouchListener { v, event ->
                    onAlarmTouch(
                        v,
                        event
                    )
                }
            } else {
                // Same reset as in handleTouchHit: going through stripe_gray makes a reused view
                // load its resource again and show the tint from applyButtonTints.
                alarmView!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "stripe_gray")
                )
                alarmView!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "alarm")
                )
            }

            if (dragLayout == null) {
                dragLayout = LinearLayout(context)
                dragLayout!!.setBackgroundColor(Color.argb(0, 0, 0, 0))
                dragLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "btcolor")
                )
                dragLayout!!.setOnTouchListener { v, event ->
                    onDragTouch(
                        v,
                        event
                    )
                }
            } else {
                dragLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "stripe_gray")
                )
                dragLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "btcolor")
                )
            }

            if (exitLayout == null) {
                exitLayout = LinearLayout(context)
                exitLayout!!.setBackgroundColor(Color.argb(0, 0, 0, 0))
                exitLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "exit")
                )
                exitLayout!!.setOnTouchListener { v, event ->
                    onExitTouch(
                        v,
                        event
                    )
                }
            } else {
                exitLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "stripe_gray")
                )
                exitLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "exit")
                )
            }

            if (toggleLayout == null) {
                toggleLayout = LinearLayout(context)
                toggleLayout!!.setBackgroundColor(Color.argb(0, 0, 0, 0))
                toggleLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "btcolor")
                )
                toggleLayout!!.setOnTouchListener { v, event ->
                    onToggleTouch(
                        v,
                        event
                    )
                }
            } else {
                toggleLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "stripe_gray")
                )
                toggleLayout!!.setBackgroundResource(
                    ClockWidgetProvider.getDrawableId(appContext!!, "btcolor")
                )
            }

            // The toggle and exit buttons stay hidden until a drag moves the finger out of the 20
            // px box.
            exitLayout!!.visibility = View.GONE
            toggleLayout!!.visibility = View.GONE
            // updateTimeText runs before refreshLayout. If the label comes out empty, it removes
            // the windows and clears their fields, and the layout calls that follow add nothing
            // back.
            updateTimeText(context)
            refreshLayout(context)
        }

        /**
         * A release that handleTouchAction does not claim, that is a touch of 200 ms or less,
         * toggles largeMode. That doubles the window size and appends the alarm label to the text.
         */
        private fun onAlarmTouch(view: View, event: MotionEvent): Boolean {
            val action = event.action
            val bHandled = handleTouchAction(action, event, view)
            if (!bHandled) {
                if (action == MotionEvent.ACTION_UP) {
                    largeMode = !largeMode
                    layoutDragViews(view.context, posX, posY)
                    updateTimeText(view.context)
                }
            }
            return false
        }

        /**
         * The drag, exit and toggle windows only feed the shared state machine and ignore its
         * result, so only the alarm view reacts to taps.
         */
        private fun onDragTouch(view: View, event: MotionEvent): Boolean {
            val action = event.action
            handleTouchAction(action, event, view)
            return false
        }

        private fun onExitTouch(view: View, event: MotionEvent): Boolean {
            val action = event.action
            handleTouchAction(action, event, view)
            return false
        }

        private fun onToggleTouch(view: View, event: MotionEvent): Boolean {
            val action = event.action
            handleTouchAction(action, event, view)
            return false
        }

        /**
         * Colours come from the settings array as ARGB quadruples: indices 52 to 55 tint the icons
         * and 8 to 11 the button background. SRC_IN keeps each drawable's shape and replaces its
         * colour. Any exception stops the tinting silently, and drawables not yet reached keep
         * their previous filter.
         */
        private fun applyButtonTints(context: Context) {
            try {
                val colors = alrilin.settings().colors()
                val textColor = Color.argb(colors[52], colors[53], colors[54], colors[55])
                val backgroundColor = Color.argb(colors[8], colors[9], colors[10], colors[11])
                val textFilter = PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                val bgFilter = PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN)

                ContextCompat.getDrawable(context, R.drawable.btcolor)?.apply {
                    colorFilter = bgFilter
                }
                ContextCompat.getDrawable(context, R.drawable.btx)?.apply {
                    colorFilter = textFilter
                }
                ContextCompat.getDrawable(context, R.drawable.exit)?.apply {
                    colorFilter = textFilter
                }
                ContextCompat.getDrawable(context, R.drawable.alarm)?.apply {
                    colorFilter = textFilter
                }
            } catch (_: Exception) {
            }
        }

        /**
         * While the finger is over the toggle button its background turns a fixed orange.
         * Otherwise it returns to the background colour at indices 8 to 11.
         */
        private fun tintToggleButton(context: Context, isSelected: Boolean) {
            try {
                val baseColor = if (isSelected) {
                    Color.rgb(255, 98, 41)
                } else {
                    val colors = alrilin.settings().colors()
                    Color.argb(colors[8], colors[9], colors[10], colors[11])
                }
                val filter = PorterDuffColorFilter(baseColor, PorterDuff.Mode.SRC_IN)
                ContextCompat.getDrawable(context, R.drawable.btcolor)?.apply {
                    colorFilter = filter
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Only a true hideAll does anything. Each window is removed on its own, and its field is
         * cleared even when removeView throws, as it does for a view never added. The next
         * showOverlays then builds fresh views.
         */
        private fun removeOverlayViews(context: Context, hideAll: Boolean) {
            if (hideAll) {
                try {
                    if (alarmView != null) {
                        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        wm.removeView(alarmView!!)
                        alarmView = null
                    }
                } catch (_: Exception) {
                    alarmView = null
                }
                try {
                    if (dragLayout != null) {
                        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        wm.removeView(dragLayout!!)
                        dragLayout = null
                    }
                } catch (_: Exception) {
                    dragLayout = null
                }
                try {
                    if (exitLayout != null) {
                        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        wm.removeView(exitLayout!!)
                        exitLayout = null
                    }
                } catch (_: Exception) {
                    exitLayout = null
                }
                try {
                    if (toggleLayout != null) {
                        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        wm.removeView(toggleLayout!!)
                        toggleLayout = null
                    }
                } catch (_: Exception) {
                    toggleLayout = null
                }
            }
        }

        /**
         * Clamps a raw screen point to the screen and maps it to the 0 to 200 scale: x 540 on a
         * 1080 px screen gives 100. hasHit also writes truncated values into settings, so 111.1
         * becomes 111, which updateDialPosition reads back when bSaved is true.
         */
        private fun updateSliderPosition(x: Float, y: Float, hasHit: Boolean) {
            var rawX = x
            var rawY = y
            if (rawX > screenWidth) {
                rawX = screenWidth.toFloat()
            } else if (rawX < 0.0f) {
                rawX = 0.0f
            }
            if (rawY > screenHeight) {
                rawY = screenHeight.toFloat()
            } else if (rawY < 0.0f) {
                rawY = 0.0f
            }

            percentX = rawX / screenWidth * 200.0f
            percentY = rawY / screenHeight * 200.0f

            if (hasHit) {
                val targetSettings = alrilin.settings()
                targetSettings.setDialX((rawX / screenWidth * 200.0f).toInt())
                targetSettings.setDialY((rawY / screenHeight * 200.0f).toInt())
            }
        }

        /**
         * Toggle and exit windows get the same size and place: a square of screenHeight / 12,
         * centred horizontally, with its centre 1.7 button heights above the bottom edge. Pixel
         * positions become offsets from the screen centre by subtracting half the screen size. On
         * a 2400 px tall screen, y becomes -1200 + 2060 = 860.
         */
        @Suppress("DEPRECATION")
        private fun layoutButtonViews(context: Context) {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val buttonSize = screenHeight / 12
            val centerX = screenWidth / 2
            val bottomY = screenHeight - (buttonSize.toDouble() * 1.7).toInt()

            // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app underneath while the
            // window still receives touches.
            val params =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams(
                        buttonSize,
                        buttonSize,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                    )
                } else {
                    WindowManager.LayoutParams(
                        buttonSize,
                        buttonSize,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                    )
                }

            params.x = -screenWidth / 2 + centerX
            params.y = -screenHeight / 2 + bottomY

            // updateViewLayout throws for a view not yet attached. The first call therefore adds
            // the window, later calls only move it, and a failed add is dropped.
            try {
                wm.updateViewLayout(toggleLayout!!, params)
            } catch (_: Exception) {
                try {
                    wm.addView(toggleLayout!!, params)
                } catch (_: Exception) {
                }
            }
            try {
                wm.updateViewLayout(exitLayout!!, params)
            } catch (_: Exception) {
                try {
                    wm.addView(exitLayout!!, params)
                } catch (_: Exception) {
                }
            }
        }

        /**
         * The drag handle and the alarm text share one square window: the dial width, or twice it
         * in largeMode, placed at the finger's pixel position plus the drag offset. The resulting
         * offset is kept in savedX and savedY, which the next drag start uses to stop the window
         * jumping.
         */
        @Suppress("DEPRECATION")
        private fun layoutDragViews(context: Context, dialX: Int, dialY: Int) {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val baseWidth = computeDialWidth(context)
            val width = if (largeMode) baseWidth * 2 else baseWidth

            val params =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams(
                        width,
                        width,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                    )
                } else {
                    WindowManager.LayoutParams(
                        width,
                        width,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                    )
                }

            val targetX = -screenWidth / 2 + dialX + dragOffsetX.toInt()
            val targetY = -screenHeight / 2 + dialY + dragOffsetY.toInt()
            params.x = targetX
            params.y = targetY
            savedX = targetX.toFloat()
            savedY = params.y.toFloat()

            try {
                wm.updateViewLayout(dragLayout!!, params)
            } catch (_: Exception) {
                try {
                    wm.addView(dragLayout!!, params)
                } catch (_: Exception) {
                }
            }
            try {
                wm.updateViewLayout(alarmView!!, params)
            } catch (_: Exception) {
                try {
                    wm.addView(alarmView!!, params)
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Positions are always taken from the saved settings. Windows of the same type stack in
         * the order they are added, so the smaller of dial and buttons is added last and ends up
         * on top. On a 2400 px tall screen the buttons are 200 px, so a 150 px dial is added after
         * them.
         */
        private fun refreshLayout(context: Context) {
            updateDialPosition(context, true)
            val dialWidth = computeDialWidth(context)
            if (dialWidth <= screenHeight / 12) {
                layoutButtonViews(context)
            }
            layoutDragViews(context, posX, posY)
            if (dialWidth > screenHeight / 12) {
                layoutButtonViews(context)
            }
        }

        /**
         * Runs one tick now. When no permission check is pending, queued runs are removed first,
         * so the tick's own repost leaves one pending run; in that case notification -2 is also
         * cancelled.
         */
        fun refreshAll() {
            ensureRefreshTask()
            cancelOverlayRefresh()
            refreshTask?.run()
        }

        /**
         * Returns early while either permission check is pending, so RefreshTask keeps polling.
         * Otherwise it removes queued runs of the task and cancels notification -2.
         */
        fun cancelOverlayRefresh() {
            if (overlayCheckedCount != overlayMissCount)
                return
            if (usageCheckedCount != usageMissCount)
                return
            ensureRefreshTask()
            if (handler != null && refreshTask != null) {
                handler!!.removeCallbacks(refreshTask!!)
            }
            appContext?.let { cancelNotification(it) }
        }

        /**
         * Builds the widget-styled notification and posts it under appWidgetId, so -2 replaces the
         * foreground notification. It loads settings and widget ids on demand and picks a layout
         * by display mode and row count. It then fills each row from the alarm chosen for it and
         * attaches click intents. An error inside a row skips that row; errors elsewhere end the
         * call without posting.
         */
        fun buildWidgetUpdate(context: Context, appWidgetId: Int, bAlarmview: Boolean) {
            var mRemoteViews: RemoteViews? = null
            try {
                val widgetPackage = context.packageName
                if (!alrilin.settingsLoaded()) {
                    alrilin.loadSettings(context)
                    alrilin.resetSettings()
                }
                if (!alrilin.widgetIdsLoaded()) {
                    alrilin.loadWidgetIds(context)
                }
                if (!alrilin.alwaysIdsLoaded()) {
                    alrilin.loadWidgetIdsFrom(context, "alwaysRecentWidgetIds.xml")
                }

                // The channel id is the widget id as text, matching the channel given to
                // NotificationCompat.Builder below. IMPORTANCE_LOW and a null sound keep updates
                // silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val importance = NotificationManager.IMPORTANCE_LOW
                    val mChannel = NotificationChannel(
                        appWidgetId.toString(),
                        "Channel Name",
                        importance
                    )
                    mChannel.setSound(null, null)
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(mChannel)
                }

                // Check the state of the widget canvas cache
                if (ClockWidgetProvider.getCanvasCache() == null || ClockWidgetProvider.getNeedsRefresh()) {
                    ClockWidgetProvider.setCanvasCache(
                        ArrayList()
                    )
                }

                // displayMode 0 and 1 each select from a set of seven layouts, and layoutStyle
                // picks one within the set. Any other display mode uses the first plain layout.
                when (alrilin.settings().displayMode()) {
                    0 -> when (alrilin.settings().layoutStyle()) {
                        1 -> mRemoteViews =
                            RemoteViews(widgetPackage, R.layout.hellowidget_layout)

                        2 -> mRemoteViews =
                            RemoteViews(widgetPackage, R.layout.hellowidget_layout_2)

                        3 -> mRemoteViews =
                            RemoteViews(widgetPackage, R.layout.hellowidget_layout_3)

                        4 -> mRemoteViews =
                            RemoteViews(widgetPackage, R.layout.hellowidget_layout_4)

                        5 -> mRemoteViews =
                            RemoteViews(widgetPackage, R.layout.hellowidget_layout_5)

                        6 -> mRemoteViews =
                            RemoteViews(widgetPackage, R.layout.hellowidget_layout_6)

                        7 -> mRemoteViews =
                            RemoteViews(widgetPackage, R.layout.hellowidget_layout_7)
                    }

                    1 -> when (alrilin.settings().layoutStyle()) {
                        1 -> mRemoteViews =
                            RemoteViews(
                                widgetPackage,
                                R.layout.hellowidget_layout_1
                            )

                        2 -> mRemoteViews =
                            RemoteViews(
                                widgetPackage,
                                R.layout.hellowidget_layout_1_2
                            )

                        3 -> mRemoteViews =
                            RemoteViews(
                                widgetPackage,
                                R.layout.hellowidget_layout_1_3
                            )

                        4 -> mRemoteViews =
                            RemoteViews(
                                widgetPackage,
                                R.layout.hellowidget_layout_1_4
                            )

                        5 -> mRemoteViews =
                            RemoteViews(
                                widgetPackage,
                                R.layout.hellowidget_layout_1_5
                            )

                        6 -> mRemoteViews =
                            RemoteViews(
                                widgetPackage,
                                R.layout.hellowidget_layout_1_6
                            )

                        7 -> mRemoteViews =
                            RemoteViews(
                                widgetPackage,
                                R.layout.hellowidget_layout_1_7
                            )
                    }

                    else -> mRemoteViews =
                        RemoteViews(widgetPackage, R.layout.hellowidget_layout)
                }

                // layoutStyle doubles as the number of rows. Row j uses the view ids suffixed j +
                // 1 (no suffix for the first row) and the alarm index stored for that row.
                val rowCount = alrilin.settings().layoutStyle()
                if (rowCount > 0) {
                    loop@ for (j in 0 until rowCount) {
                        try {
                            var rowAlarmIndex: Int
                            val timebox_id: Int
                            val detailbox_id: Int
                            val remainbox_id: Int
                            val alarmbutton_id: Int
                            val noalarmbox_id: Int
                            val iconbox_id: Int
                            val namelayout_id: Int
                            val iconbox_bg_id: Int
                            when (j) {
                                0 -> {
                                    timebox_id = R.id.widgettextTime
                                    detailbox_id = R.id.widgettextName
                                    remainbox_id = R.id.widgettextRemainTime
                                    alarmbutton_id = R.id.mybutton
                                    noalarmbox_id = R.id.noalarm
                                    iconbox_id = R.id.widgetimgName
                                    namelayout_id = R.id.widgetlayoutName
                                    iconbox_bg_id = R.id.widgetlayoutbg
                                    rowAlarmIndex = alrilin.settings().alarmIndex1()
                                }

                                1 -> {
                                    timebox_id = R.id.widgettextTime2
                                    detailbox_id = R.id.widgettextName2
                                    remainbox_id = R.id.widgettextRemainTime2
                                    alarmbutton_id = R.id.mybutton2
                                    noalarmbox_id = R.id.noalarm2
                                    iconbox_id = R.id.widgetimgName2
                                    namelayout_id = R.id.widgetlayoutName2
                                    iconbox_bg_id = R.id.widgetlayoutbg2
                                    rowAlarmIndex = alrilin.settings().alarmIndex2()
                                }

                                2 -> {
                                    timebox_id = R.id.widgettextTime3
                                    detailbox_id = R.id.widgettextName3
                                    remainbox_id = R.id.widgettextRemainTime3
                                    alarmbutton_id = R.id.mybutton3
                                    noalarmbox_id = R.id.noalarm3
                                    iconbox_id = R.id.widgetimgName3
                                    namelayout_id = R.id.widgetlayoutName3
                                    iconbox_bg_id = R.id.widgetlayoutbg3
                                    rowAlarmIndex = alrilin.settings().alarmIndex3()
                                }

                                3 -> {
                                    timebox_id = R.id.widgettextTime4
                                    detailbox_id = R.id.widgettextName4
                                    remainbox_id = R.id.widgettextRemainTime4
                                    alarmbutton_id = R.id.mybutton4
                                    noalarmbox_id = R.id.noalarm4
                                    iconbox_id = R.id.widgetimgName4
                                    namelayout_id = R.id.widgetlayoutName4
                                    iconbox_bg_id = R.id.widgetlayoutbg4
                                    rowAlarmIndex = alrilin.settings().alarmIndex4()
                                }

                                4 -> {
                                    timebox_id = R.id.widgettextTime5
                                    detailbox_id = R.id.widgettextName5
                                    remainbox_id = R.id.widgettextRemainTime5
                                    alarmbutton_id = R.id.mybutton5
                                    noalarmbox_id = R.id.noalarm5
                                    iconbox_id = R.id.widgetimgName5
                                    namelayout_id = R.id.widgetlayoutName5
                                    iconbox_bg_id = R.id.widgetlayoutbg5
                                    rowAlarmIndex = alrilin.settings().alarmIndex5()
                                }

                                5 -> {
                                    timebox_id = R.id.widgettextTime6
                                    detailbox_id = R.id.widgettextName6
                                    remainbox_id = R.id.widgettextRemainTime6
                                    alarmbutton_id = R.id.mybutton6
                                    noalarmbox_id = R.id.noalarm6
                                    iconbox_id = R.id.widgetimgName6
                                    namelayout_id = R.id.widgetlayoutName6
                                    iconbox_bg_id = R.id.widgetlayoutbg6
                                    rowAlarmIndex = alrilin.settings().alarmIndex6()
                                }

                                6 -> {
                                    timebox_id = R.id.widgettextTime7
                                    detailbox_id = R.id.widgettextName7
                                    remainbox_id = R.id.widgettextRemainTime7
                                    alarmbutton_id = R.id.mybutton7
                                    noalarmbox_id = R.id.noalarm7
                                    iconbox_id = R.id.widgetimgName7
                                    namelayout_id = R.id.widgetlayoutName7
                                    iconbox_bg_id = R.id.widgetlayoutbg7
                                    rowAlarmIndex = alrilin.settings().alarmIndex7()
                                }

                                else -> {
                                    timebox_id = R.id.widgettextTime
                                    detailbox_id = R.id.widgettextName
                                    remainbox_id = R.id.widgettextRemainTime
                                    alarmbutton_id = R.id.mybutton
                                    noalarmbox_id = R.id.noalarm
                                    iconbox_id = R.id.widgetimgName
                                    namelayout_id = R.id.widgetlayoutName
                                    iconbox_bg_id = R.id.widgetlayoutbg
                                    rowAlarmIndex = -1
                                }
                            }

                            // An alarm-view request shows the pending alarm in every row.
                            if (bAlarmview) {
                                rowAlarmIndex = pendingAlarmIndex
                            }
                            val settings = alrilin.settings()
                            val alarmTitle: String? =
                                alrilin.alarmTitle(rowAlarmIndex)
                            // The colour array holds ARGB quadruples: 40 to 43 for remaining time,
                            // 44 to 47 for the time, 48 to 51 for the name, and 0 to 3 for the
                            // widget background further down.
                            val imgcolor = settings.colors()
                            val remaintime_color = Color.argb(
                                imgcolor[40],
                                imgcolor[41],
                                imgcolor[42],
                                imgcolor[43]
                            )
                            val time_color = Color.argb(
                                imgcolor[44],
                                imgcolor[45],
                                imgcolor[46],
                                imgcolor[47]
                            )
                            val name_color = Color.argb(
                                imgcolor[48],
                                imgcolor[49],
                                imgcolor[50],
                                imgcolor[51]
                            )

                            // Each call constructs new RemoteViews from the layout, so visibility,
                            // bitmaps and gravity set by an earlier call do not carry over.
                            val views = mRemoteViews!!
                            // Without an alarm title the row shows blank time, name and remaining
                            // boxes, the Noalarms string and no icon. The id passed to
                            // renderTextBitmap is appWidgetId * 100 + box + j * 10. For example,
                            // the remaining-time box (box 2) of the second row under id -2 gets
                            // -188.
                            if (alarmTitle == null) {
                                views.setImageViewBitmap(
                                    timebox_id,
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        alrilin.stringByName(
                                            appContext!!,
                                            ""
                                        ),
                                        settings.fontSize().toFloat(),
                                        time_color,
                                        time_color,
                                        appWidgetId * 100 + j * 10,
                                        0,
                                        settings.displayMode()
                                    )
                                )
                                views.setImageViewBitmap(
                                    detailbox_id,
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        alrilin.stringByName(
                                            appContext!!,
                                            ""
                                        ),
                                        settings.fontSize().toFloat(),
                                        name_color,
                                        name_color,
                                        appWidgetId * 100 + 1 + j * 10,
                                        3,
                                        settings.displayMode()
                                    )
                                )
                                views.setImageViewBitmap(
                                    remainbox_id,
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        alrilin.stringByName(
                                            appContext!!,
                                            ""
                                        ),
                                        settings.fontSize().toFloat(),
                                        remaintime_color,
                                        remaintime_color,
                                        appWidgetId * 100 + 2 + j * 10,
                                        1,
                                        settings.displayMode()
                                    )
                                )
                                views.setImageViewBitmap(
                                    noalarmbox_id,
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        alrilin.stringByName(
                                            appContext!!,
                                            "Noalarms"
                                        ),
                                        settings.fontSize().toFloat(),
                                        name_color,
                                        name_color,
                                        appWidgetId * 100 + 3 + j * 10,
                                        2,
                                        settings.displayMode()
                                    )
                                )
                                views.setViewVisibility(
                                    iconbox_id,
                                    View.GONE
                                )
                            } else {
                                // Display mode 1 draws the alarm time 10 percent smaller, so font
                                // size 30 becomes 27.
                                var fontSize = settings.fontSize().toFloat()
                                if (settings.displayMode() == 1) {
                                    fontSize *= 0.9f
                                }
                                views.setImageViewBitmap(
                                    timebox_id,
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        alrilin.alarmTimeText(
                                            rowAlarmIndex,
                                            settings.displayMode()
                                        ),
                                        fontSize,
                                        time_color,
                                        time_color,
                                        appWidgetId * 100 + j * 10,
                                        0,
                                        settings.displayMode()
                                    )
                                )
                                views.setImageViewBitmap(
                                    detailbox_id,
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        alarmTitle,
                                        settings.fontSize().toFloat(),
                                        name_color,
                                        name_color,
                                        appWidgetId * 100 + 1 + j * 10,
                                        3,
                                        settings.displayMode()
                                    )
                                )

                                // Without a fixed alarm index, the picture of the first alarm is shown
                                var imageIndex = rowAlarmIndex
                                if (rowAlarmIndex == -1 && alrilin.alarmList().size > 0) {
                                    imageIndex = alrilin.alarmList()[0].index()
                                }
                                // The row picture is read from alrilin_<index>.jpg in the app's
                                // files folder. When it is missing or does not decode, display
                                // mode 1 shows the noti drawable instead.
                                val imageFile =
                                    File(appContext!!.filesDir.toString(), "alrilin_$imageIndex.jpg")
                                var imageLoaded = false
                                if (imageFile.exists()) {
                                    val imageBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                                    views.setImageViewBitmap(iconbox_id, imageBitmap)
                                    imageLoaded = imageBitmap != null
                                }
                                if (!imageLoaded && settings.displayMode() == 1) {
                                    views.setImageViewBitmap(
                                        iconbox_id,
                                        BitmapFactory.decodeResource(context.resources, R.drawable.noti)
                                    )
                                }

                                val remainText: String? = alrilin.remainTimeText(
                                    appContext!!,
                                    rowAlarmIndex,
                                    settings.displayMode()
                                )
                                // At font size 30, a 15-character remaining text is drawn at 24
                                // and a 12-character one at 27.
                                var remainTextSize = settings.fontSize()
                                if (remainText != null) {
                                    // Text longer than 14 characters gets the 0.8 factor, longer
                                    // than 11 the 0.9 factor.
                                    if (remainText.length > 14) {
                                        remainTextSize = (settings.fontSize() * 0.8).toInt()
                                    } else if (remainText.length > 11) {
                                        remainTextSize = (settings.fontSize() * 0.9).toInt()
                                    }
                                }
                                // Below API 30, display mode 1 doubles the remaining-time size for
                                // texts of five characters or fewer, so 24 becomes 48. From API 30
                                // the factor stays 1.
                                var lengthScale = 2.0f
                                if (remainText!!.length > 5) {
                                    lengthScale = 1.0f
                                }
                                var sizeScale = 1.0f
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    sizeScale = lengthScale
                                }
                                // Mode 1 passes the name colour as the second colour of the
                                // remaining-time text; mode 0 passes the remaining-time colour
                                // twice.
                                val remainBitmap = if (settings.displayMode() == 1) {
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        remainText,
                                        remainTextSize * sizeScale,
                                        remaintime_color,
                                        name_color,
                                        appWidgetId * 100 + 2 + j * 10,
                                        1,
                                        settings.displayMode()
                                    )
                                } else {
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        remainText,
                                        remainTextSize.toFloat(),
                                        remaintime_color,
                                        remaintime_color,
                                        appWidgetId * 100 + 2 + j * 10,
                                        1,
                                        settings.displayMode()
                                    )
                                }
                                views.setImageViewBitmap(remainbox_id, remainBitmap)
                                views.setImageViewBitmap(
                                    noalarmbox_id,
                                    ClockWidgetProvider.renderTextBitmap(
                                        appContext!!,
                                        "",
                                        settings.fontSize().toFloat(),
                                        name_color,
                                        name_color,
                                        appWidgetId * 100 + 3 + j * 10,
                                        2,
                                        settings.displayMode()
                                    )
                                )
                                if (alarmTitle.length < 10) {
                                    views.setInt(namelayout_id, "setGravity", Gravity.CENTER)
                                } else {
                                    views.setInt(namelayout_id, "setGravity", Gravity.CENTER_VERTICAL or Gravity.LEFT)
                                }
                            }

                            // Clear the existing background
                            views.setInt(
                                iconbox_bg_id,
                                "setBackgroundColor",
                                Color.argb(0, 0, 0, 0)
                            )

                            // After the colour, the background resource and bitmap are also
                            // cleared, so only the choice applied below is visible.
                            views.setInt(
                                iconbox_bg_id,
                                "setBackgroundResource",
                                android.R.color.transparent
                            )

                            views.setImageViewBitmap(
                                iconbox_bg_id,
                                null
                            )

                            // An empty choice keeps the cleared background, "1" uses the border
                            // drawable, and any other value shows okbg1.png from the files folder
                            // if it exists.
                            val backgroundType = settings.backgroundChoice()
                            if (backgroundType != "") {
                                if (backgroundType == "1") {
                                    val borderRes = ClockWidgetProvider.getBorderDrawableId(appContext!!)
                                    views.setInt(
                                        iconbox_bg_id,
                                        "setBackgroundResource",
                                        borderRes
                                    )
                                } else {
                                    val path =
                                        File(appContext!!.filesDir.toString(), "okbg1.png")
                                    if (path.exists()) {
                                        val myBitmap =
                                            BitmapFactory.decodeFile(path.absolutePath)
                                        views.setImageViewBitmap(
                                            iconbox_bg_id,
                                            myBitmap
                                        )
                                    }
                                }
                            }

                            // Background colour of the whole widget
                            views.setInt(
                                R.id.widgetlayout,
                                "setBackgroundColor",
                                Color.argb(
                                    imgcolor[0],
                                    imgcolor[1],
                                    imgcolor[2],
                                    imgcolor[3]
                                )
                            )
                            // Set the toggle button image
                            val widgetChk: Int
                            // Indices 1 to 3 are the red, green and blue of the widget background.
                            // A sum above 364, such as 200 + 100 + 80 = 380, selects
                            // imgbtn_states; darker backgrounds get imgbtn_states1.
                            if (imgcolor[1] + imgcolor[2] + imgcolor[3] > 364) {
                                widgetChk = R.drawable.imgbtn_states
                            } else {
                                widgetChk = R.drawable.imgbtn_states1
                            }
                            views.setInt(
                                alarmbutton_id,
                                "setBackgroundResource",
                                widgetChk
                            )

                            // Set up the widget button onclick listeners
                            views.setOnClickPendingIntent(
                                R.id.widgetlayout,
                                createButtonIntent(
                                    appContext!!,
                                    R.id.widgetlayout,
                                    appWidgetId,
                                    false,
                                    j
                                )
                            )
                            // The whole-widget click carries bButton false and the row button
                            // true, both with the row index. Every row sets the whole-widget click
                            // on the same view, so the last row's call is applied last.
                            views.setOnClickPendingIntent(
                                alarmbutton_id,
                                createButtonIntent(
                                    appContext!!,
                                    alarmbutton_id,
                                    appWidgetId,
                                    true,
                                    j
                                )
                            )
                        } catch (ignored: Exception) {
                            // A failure in one row skips only the rest of that row; the other rows
                            // and the notification are still built.
                            continue@loop
                        }
                    }
                }

                // The content intent opens the main activity with addNotification set. Its
                // component and request code 1 match startForegroundNotification, so both
                // notifications resolve to the same PendingIntent.
                try {
                    val activityIntent = Intent(context, alrilin::class.java)
                    activityIntent.putExtra("addNotification", true)
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val notificationPendingIntent =
                        PendingIntent.getActivity(
                            context,
                            1,
                            activityIntent,
                            ClockWidgetProvider.getPendingIntentMutableFlags()
                        )
                    val builder = NotificationCompat.Builder(context, appWidgetId.toString())
                    // From API 31 the custom views are set as both collapsed and expanded content;
                    // earlier versions use setContent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        builder.setCustomBigContentView(mRemoteViews)
                        builder.setCustomContentView(mRemoteViews)
                    } else {
                        builder.setContent(mRemoteViews)
                    }
                    builder.setContentIntent(notificationPendingIntent)
                    // Calendar.HOUR runs 0 to 11, so the small icon follows the hour: at 15:20 it
                    // is 3 and h3 is used, and hour 0 uses h12.
                    when (Calendar.getInstance().get(Calendar.HOUR)) {
                        0 -> builder.setSmallIcon(R.drawable.h12)
                        1 -> builder.setSmallIcon(R.drawable.h1)
                        2 -> builder.setSmallIcon(R.drawable.h2)
                        3 -> builder.setSmallIcon(R.drawable.h3)
                        4 -> builder.setSmallIcon(R.drawable.h4)
                        5 -> builder.setSmallIcon(R.drawable.h5)
                        6 -> builder.setSmallIcon(R.drawable.h6)
                        7 -> builder.setSmallIcon(R.drawable.h7)
                        8 -> builder.setSmallIcon(R.drawable.h8)
                        9 -> builder.setSmallIcon(R.drawable.h9)
                        10 -> builder.setSmallIcon(R.drawable.h10)
                        11 -> builder.setSmallIcon(R.drawable.h11)
                    }
                    // The later setAutoCancel(false) is the one that holds. Ongoing plus
                    // FLAG_NO_CLEAR keep the notification from being swiped away or cleared.
                    builder.setAutoCancel(true)
                    builder.setOngoing(true)
                    builder.setAutoCancel(false)
                    builder.setPriority(Notification.PRIORITY_MIN)
                    val notification = builder.build()
                    notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Posting under appWidgetId replaces any notification with that id, including
                    // the foreground one when it is -2.
                    notificationManager.notify(appWidgetId, notification)
                } catch (ignored: Exception) {
                }
            } catch (ignored: Exception) {
            }
        }

        /**
         * Runs only once onCreate has stored the service in appContext, because showOverlays and
         * its helpers use appContext!!.
         */
        fun showOverlaysIfReady(context: Context) {
            if (appContext == null) return
            showOverlays(context)
        }

        /**
         * Builds the floating label from the first enabled alarm in list order and records its
         * time in lastAlarmShown, or 0 when none is enabled. If the alarm is more than a minute
         * away or already past, the label is eventText, with the alarm label added in largeMode.
         * Within the last minute it counts down seconds, so 42 500 ms left gives 42.
         */
        fun updateTimeText(context: Context) {
            lastAlarmShown = 0
            var label = ""
            val alarms = alrilin.alarmList()
            for (event in alarms) {
                if (event.enabledState() == 0)
                    continue
                val eventTime = alrilin.eventMillis(event)
                lastAlarmShown = eventTime
                val remainTime = lastAlarmShown - System.currentTimeMillis()
                label =
                    if (remainTime >= 60000 || remainTime < 0) {
                        var postfix = alrilin.eventText(context, event, largeMode)
                        if (largeMode)
                            postfix += " " + event.label()
                        postfix
                    } else {
                        if (largeMode)
                            alrilin.eventText(context, event, largeMode) + " " + event.label()
                        else
                            (remainTime / 1000).toString()
                    }
                break
            }
            // A shown alarm that is past, or two minutes or more away, clears lastSyncTime, which
            // stops the resync RefreshTask would otherwise run.
            if (lastAlarmShown != 0L) {
                if (lastAlarmShown < System.currentTimeMillis() ||
                    lastAlarmShown >= System.currentTimeMillis() + 120000
                ) {
                    lastSyncTime = 0
                }
            }
            alarmView?.let {
                // Text size is textScale × 1.2 dip, doubled only in largeMode for labels of up to
                // three characters. textScale 20 gives 24 dip, or 48 when doubled.
                val textSize = if (label.length > 3 || !largeMode) {
                    alrilin.settings().textScale() * 1.2f
                } else {
                    alrilin.settings().textScale() * 1.2f * 2
                }
                it.text = label
                it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)

                val imgcolor = alrilin.settings().colors()
                // Text is black on a button background whose red, green and blue sum above 480,
                // such as 200 + 200 + 100, and white otherwise.
                val totalColor = (imgcolor[9] + imgcolor[10] + imgcolor[11]).toDouble()
                val textColor = if (totalColor > 480) Color.BLACK else Color.WHITE
                it.setTextColor(textColor)

                // With no enabled alarm the label is empty, and the overlay windows are then
                // removed altogether.
                if (it.text.isEmpty()) {
                    removeOverlayViews(context, true)
                }
            }
        }

        /**
         * Creates the task at most once. It lives in a static field, so onDestroy and
         * cancelOverlayRefresh can remove the same instance from the handler.
         */
        fun ensureRefreshTask() {
            if (refreshTask != null) return
            refreshTask = RefreshTask()
        }

        /**
         * One tick per second on the main handler. It first finishes pending permission checks,
         * then ends still long presses. It then uses the clock and lastAlarmShown to decide
         * whether to rebuild the notification, redraw the label or resync the alarm.
         */
        class RefreshTask : Runnable {
            @SuppressLint("NewApi")
            override fun run() {
                try {
                    if (appContext != null) {
                        // A differing pair means a permission was requested but not yet seen
                        // granted. Once granted, the main activity is opened and the counts are
                        // matched, so this happens once per request. Before API 23 no grant is
                        // needed, so the counts are matched at once.
                        if (overlayCheckedCount != overlayMissCount) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.canDrawOverlays(appContext!!)) {
                                    val activityIntent = Intent().also {
                                        it.setClass(appContext!!, alrilin::class.java)
                                        it.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        )
                                    }
                                    appContext!!.startActivity(activityIntent)
                                    overlayCheckedCount = overlayMissCount
                                }
                            } else {
                                overlayCheckedCount = overlayMissCount
                            }
                        }
                        if (usageCheckedCount != usageMissCount) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (alrilin.hasUsageAccess(appContext!!)) {
                                    val activityIntent = Intent().also {
                                        it.setClass(appContext!!, alrilin::class.java)
                                        it.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        )
                                    }
                                    appContext!!.startActivity(activityIntent)
                                    usageCheckedCount = usageMissCount
                                }
                            } else {
                                usageCheckedCount = usageMissCount
                            }
                        }

                        // A press held over 500 ms without leaving the 20 px box (snapEnabled
                        // still true) is ended. The -1 makes handleTouchAction ignore further
                        // moves and treat the release as a long press, so the alarm view does not
                        // toggle largeMode.
                        if (touchDownTime != 0L && touchDownTime != -1L && snapEnabled &&
                            System.currentTimeMillis() - touchDownTime > 500
                        ) {
                            pendingTapTime = 0L
                            touchDownTime = -1
                            lastMoveTime = 0L
                        }

                        // The shared calendar is reused every tick. lastHour, lastMinute and
                        // lastSecond start at -1, so the first tick always sees a change.
                        lastNotifyTime = System.currentTimeMillis()
                        calendar.timeInMillis = lastNotifyTime

                        val currentHour = calendar[Calendar.HOUR]
                        val currentMinute = calendar[Calendar.MINUTE]
                        val currentSecond = calendar[Calendar.SECOND]
                        // An hour change rebuilds notification -2, which also updates its hour
                        // icon, and requests a label redraw.
                        if (currentHour != lastHour) {
                            lastHour = currentHour
                            buildWidgetUpdate(appContext!!, -2, false)
                            refreshPending = true
                        }

                        // Redraws are paced by the distance to the shown alarm. Under a minute,
                        // the label is redrawn every second and lastSyncTime is kept at the
                        // current tick. Under a day, it is redrawn once per minute. Further away,
                        // or with no alarm, nothing happens here.
                        val timeToNext = lastAlarmShown - lastNotifyTime
                        if (currentSecond != lastSecond) {
                            lastSecond = currentSecond
                            if (timeToNext > 0) {
                                if (timeToNext < 60000) {
                                    refreshPending = true
                                    lastSyncTime = lastNotifyTime
                                } else if (timeToNext < DateUtils.DAY_IN_MILLIS) {
                                    if (currentMinute != lastMinute) {
                                        lastMinute = currentMinute
                                        refreshPending = true
                                    }
                                }
                            }

                            // Once the countdown stops refreshing lastSyncTime, updateAlarm is
                            // called once about 50 seconds later and the marker is cleared. With
                            // an alarm at 07:00:00, the last countdown tick falls at 06:59:59 and
                            // the call comes at about 07:00:50.
                            if (lastSyncTime != 0L && lastNotifyTime - lastSyncTime > 50000) {
                                lastSyncTime = 0
                                alrilin.updateAlarm(appContext!!, 0, false)
                            }
                        }

                        // onStartCommand and hour changes also set refreshPending. It is cleared
                        // before the redraw, so one request yields one updateTimeText call.
                        if (refreshPending) {
                            refreshPending = false
                            updateTimeText(appContext!!)
                        }
                    }
                } finally {
                    // Reposting in finally keeps the one-second loop alive through exceptions.
                    // With no handler yet, no repost is made and the loop stops.
                    handler?.postDelayed(this, 1000)
                }
            }
        }

        /**
         * lastSyncTime holds the last countdown tick, or 0 when no resync is due.
         */
        var lastSyncTime = 0L
        /**
         * Epoch time of the alarm shown in the label, or 0 when no alarm is enabled.
         */
        var lastAlarmShown = 0L
        private var dialBitmap: Bitmap? = null
        private var handler: Handler? = null
        private var pressed = false
        /**
         * 0 when idle, -1 for a press ended by RefreshTask, otherwise the touch-down time in
         * milliseconds.
         */
        private var touchDownTime = 0L
        private var dragStartPending = false
        /**
         * Stays true only while the current touch has not left the 20 px box; RefreshTask ends a
         * press only while it is set.
         */
        private var snapEnabled = true
        private var posX = 0
        private var posY = 0
        private var downRawX = 0f
        private var downRawY = 0f
        /**
         * Last touch position on the 0 to 200 scale per axis, used by updateDialPosition when
         * bSaved is false.
         */
        private var percentX = 0f
        private var percentY = 0f
        /**
         * Offset between window and finger, fixed when each drag starts.
         */
        private var dragOffsetX = 0f
        private var dragOffsetY = 0f
        /**
         * Centre-relative window position last applied by layoutDragViews.
         */
        private var savedX = 0f
        private var savedY = 0f
        /**
         * Release time of the last quick tap, or of the last MOVE dropped after it; reset to 0
         * after a long press.
         */
        private var lastMoveTime = 0L
        private var pendingTapTime = 0L
        var refreshPending = false
        /**
         * Each checked counter trails its miss counter from onStartCommand. While a pair differs,
         * RefreshTask polls that permission and cancelOverlayRefresh leaves the task running.
         */
        var overlayCheckedCount = 0
        var usageCheckedCount = 0
        var refreshTask: Runnable? = null
        var lastNotifyTime = 0L
        /**
         * Reused by every tick to split the current time into hour, minute and second.
         */
        val calendar: Calendar = Calendar.getInstance()
        /**
         * Set to the service in onCreate; showOverlaysIfReady treats null as not started yet.
         */
        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null
            private set
        /**
         * -1 when there is no pending alarm. When set, onStartCommand builds the notification with
         * every row showing it, and a notification click resets it.
         */
        var pendingAlarmIndex = -1
        var lastHour = -1
        var lastMinute = -1
        var lastSecond = -1
        var overlayMissCount = 0
            private set
        var usageMissCount = 0
            private set
        /**
         * Stored by onStartCommand and startForegroundNotification; cancelNotification does
         * nothing before then.
         */
        var notificationManager: NotificationManager? = null
        private var landscape = false
        /**
         * Toggled by a tap on the alarm view; it doubles the dial window and appends the alarm
         * label to the text.
         */
        private var largeMode = false
        /**
         * The four overlay views persist between calls and are only recreated after
         * removeOverlayViews clears their fields.
         */
        @SuppressLint("StaticFieldLeak")
        private var toggleLayout: LinearLayout? = null
        @SuppressLint("StaticFieldLeak")
        private var alarmView: TextView? = null
        @SuppressLint("StaticFieldLeak")
        private var dragLayout: LinearLayout? = null
        @SuppressLint("StaticFieldLeak")
        private var exitLayout: LinearLayout? = null
        var running = false
            private set
        private var scaleX = 1.0f
        private var scaleY = 1.0f
        var screenWidth = 0
            private set
        var screenHeight = 0
            private set
        private var screenReceiver: BroadcastReceiver? = null

        /**
         * Puts the service in the foreground under id -2 with a minimal notification on channel
         * -2. The notification is titled by the widgetnoti string and opens the main activity.
         * Below API 16 it returns without calling startForeground. buildWidgetUpdate(-2) later
         * posts its widget-styled version under the same id.
         */
        fun startForegroundNotification(context: Service) {
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel(
                    (-2).toString(),
                    "Channel 1",
                    NotificationManager.IMPORTANCE_LOW
                )
                mChannel.setSound(null, null)
                notificationManager!!.createNotificationChannel(mChannel)
            }

            val activityIntent = Intent(context, alrilin::class.java)
            activityIntent.putExtra("addNotification", true)
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val notificationPendingIntent = PendingIntent.getActivity(
                context,
                1,
                activityIntent,
                ClockWidgetProvider.getPendingIntentMutableFlags()
            )

            val builder = NotificationCompat.Builder(context, (-2).toString())
            builder.setContentIntent(notificationPendingIntent)
            when (Calendar.getInstance().get(Calendar.HOUR)) {
                0 -> builder.setSmallIcon(R.drawable.h12)
                1 -> builder.setSmallIcon(R.drawable.h1)
                2 -> builder.setSmallIcon(R.drawable.h2)
                3 -> builder.setSmallIcon(R.drawable.h3)
                4 -> builder.setSmallIcon(R.drawable.h4)
                5 -> builder.setSmallIcon(R.drawable.h5)
                6 -> builder.setSmallIcon(R.drawable.h6)
                7 -> builder.setSmallIcon(R.drawable.h7)
                8 -> builder.setSmallIcon(R.drawable.h8)
                9 -> builder.setSmallIcon(R.drawable.h9)
                10 -> builder.setSmallIcon(R.drawable.h10)
                11 -> builder.setSmallIcon(R.drawable.h11)
            }
            builder.setContentTitle(alrilin.stringByName(context, "widgetnoti"))
            builder.setAutoCancel(true)
            builder.setOngoing(true)
            builder.setAutoCancel(false)
            builder.setPriority(Notification.PRIORITY_MIN)
            val notification = builder.build()
            notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
            context.startForeground((-2), notification)
        }

        /**
         * Cancels only id -2, and does nothing until a NotificationManager has been stored.
         */
        fun cancelNotification(context: Context) {
            val manager = notificationManager ?: return
            manager.cancel(-2)
        }
    }

    /**
     * Receives clicks from the widget-styled notification. The widget id is read from the action
     * after its 17-character prefix, so clicknotification-2 gives -2; actions without the prefix
     * are ignored. It opens the main activity with that id, the ids of every ClockWidgetProvider
     * widget, the button flag and the row. It then clears pendingAlarmIndex.
     */
    class switchButtonListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent!!.action!!
            if (!action.startsWith("clicknotification")) return
            val widgetIdPart = action.substring(17)
            val appWidgetId = widgetIdPart.toInt()
            val alarmViewIntent = Intent()
            alarmViewIntent.setClass(context, alrilin::class.java)
            alarmViewIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            alarmViewIntent.putExtra("Uniqid", "ClickWidget")
            alarmViewIntent.putExtra("appWidgetId", appWidgetId)
            val widgetIds =
                AppWidgetManager
                    .getInstance(context)
                    .getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
            alarmViewIntent.putExtra("appWidgetIds", widgetIds)
            alarmViewIntent.putExtra("bButton", intent.extras!!.getBoolean("bButton"))
            alarmViewIntent.putExtra("nStatusRow", intent.extras!!.getInt("nStatusRow"))
            context.startActivity(alarmViewIntent)
            ClockWidgetProvider.sendCloseSystemDialogs(context)
            OverlayController.pendingAlarmIndex = -1
        }
    }

}
