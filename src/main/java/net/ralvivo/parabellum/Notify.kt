/*
 * Turns JSON alert messages into Android notifications, with post as the main entry and report and
 * clearAll as further public calls. post logs each titled alert through NotifLog and then either
 * hands it to countdown, when a future arrival time and a town are given, or posts a plain
 * notification and keeps a per-group list of lines and ids so it can add an inbox-style summary
 * from the second alert on. The object holds shared mutable state: groups, groupIds, nextId,
 * countdownIds and the TTS engine fields. AlertService.unread is raised by post, report and
 * countdown and reset by clearAll. The channels from createChannels should exist before anything
 * is posted, since every builder names one of them.
 */
package net.ralvivo.parabellum

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import org.json.JSONObject
import java.util.Locale

// Turns pushed alerts into system notifications: categorized channels,
// grouping by world + town or kind, big-text body, expandable threads,
// actions (Defend / Map / View report / Share / Mark all read),
// battle countdowns with a live chronometer and a final report.
object Notify {

  // ── Channels ─────────────────────────────────────────────────────────────
  const val CH_ATTACK = "attacks"     // inbound attacks: loud + heads-up
  const val CH_STRIKE = "strikes"     // missile launches / impacts
  const val CH_ECON = "economy"       // construction, builds, trades, convoys
  const val CH_CHAT = "chat"          // federation, rooms, mentions
  const val CH_DM = "dm"              // private messages
  const val CH_WORLD = "world"        // diplomacy, federation, seasons, world events
  const val CH_STATUS = "status"      // foreground connection
  const val CH_BATTLE = "battle"      // in-battle live tickers (silent)

  // Broadcast action for "Mark all read" (handled by ActionReceiver)
  const val ACTION_READ_ALL = "net.ralvivo.parabellum.READ_ALL"

  /**
   * The literal is above Int.MAX_VALUE, so toInt wraps it to the signed ARGB int that setColor
   * expects.
   */
  private const val COLOR = 0xFFFFB020.toInt()

  /**
   * Android keeps the settings of a channel id that already exists, such as importance, sound and
   * vibration, and lets only name and description change. Changed patterns here therefore reach
   * only channels that are created fresh.
   */
  fun createChannels(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // Remove channels that are no longer used
    for (old in listOf("alerts", "events")) {
      // A failed delete is ignored so the rest of the setup still runs.
      try { nm.deleteNotificationChannel(old) } catch (e: Exception) {}
    }
    // These attributes are shared by every channel that ch gives an alarm sound.
    val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build()
    nm.createNotificationChannel(NotificationChannel(CH_STATUS, "Live connection", NotificationManager.IMPORTANCE_MIN).apply {
      description = "Shown while the background connection runs. You can turn this category off: alerts keep working."
      setShowBadge(false); enableVibration(false); setSound(null, null)
    })
    nm.createNotificationChannel(ch(attrs, CH_ATTACK, "⚔️ Attacks", "Armies marching on your towns (with a live countdown), battles, towns lost, spies caught", NotificationManager.IMPORTANCE_HIGH, VIB_ATTACK, sound = true))
    nm.createNotificationChannel(ch(attrs, CH_STRIKE, "🚀 Strikes", "Missile launches and impacts, satellites, the dead hand", NotificationManager.IMPORTANCE_HIGH, VIB_STRIKE, sound = true))
    nm.createNotificationChannel(ch(attrs, CH_CHAT, "💬 Chat", "Federation channel, rooms and mentions", NotificationManager.IMPORTANCE_DEFAULT, VIB_CHAT))
    nm.createNotificationChannel(ch(attrs, CH_DM, "✉️ Private messages", "Messages from one commander to you", NotificationManager.IMPORTANCE_HIGH, VIB_DM))
    nm.createNotificationChannel(ch(attrs, CH_ECON, "🏗️ Economy", "Construction, training, research, trades and convoys", NotificationManager.IMPORTANCE_DEFAULT, VIB_ECON))
    nm.createNotificationChannel(ch(attrs, CH_WORLD, "🌍 World", "Federation news, diplomacy, seasons, world events", NotificationManager.IMPORTANCE_LOW, VIB_WORLD))
    // Passing null as the pattern makes ch turn vibration off, and badge = false hides the
    // launcher badge.
    val battle = ch(attrs, CH_BATTLE, "🎥 Battle in progress", "An ongoing notification while a battle at your town is being fought", NotificationManager.IMPORTANCE_LOW, null, badge = false)
    // battle tickers are silent
    battle.setSound(null, null)
    nm.createNotificationChannel(battle)
  }

  /**
   * When sound is false, setSound is never called, so the channel keeps the platform default sound
   * for its importance. That is why the battle channel clears its sound on its own afterwards.
   */
  private fun ch(attrs: AudioAttributes, id: String, name: String, desc: String, imp: Int, vib: LongArray?, sound: Boolean = false, badge: Boolean = true): NotificationChannel =
    NotificationChannel(id, name, imp).apply {
      description = desc
      setShowBadge(badge)
      if (vib != null) { enableVibration(true); vibrationPattern = vib } else enableVibration(false)
      if (sound) setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), attrs)
    }

  /** channel inferred from category/level */
  fun channelFor(cat: String, level: String): String = when (cat) {
    "attack", "intel" -> CH_ATTACK
    "strike" -> CH_STRIKE
    "chat_fed", "chat_room", "chat_global" -> CH_CHAT
    "dm" -> CH_DM
    "economy", "trade" -> CH_ECON
    "social" -> CH_CHAT
    else -> if (level == "danger") CH_ATTACK else CH_WORLD
  }

  /** category label used to build group names and summaries */
  private fun kindLabel(cat: String): String = when (cat) {
    "attack" -> "Attacks"; "intel" -> "Intelligence"; "strike" -> "Strikes"
    "economy" -> "Economy"; "trade" -> "Trade"
    "dm" -> "Messages"
    "chat_fed", "chat_room", "chat_global", "social" -> "Chat"
    "federation" -> "Federation"
    else -> "World"
  }

  /** short summary of a kind's accumulated lines for the group subtitle */
  private fun summarize(lines: List<String>): String {
    // Each line is counted once, by the first keyword it contains, ignoring case. For example,
    // "Construction done", "Training done" and "Spy seen" give "1 build done · 1 trained · 1
    // alert", and an empty list gives "".
    var build = 0; var train = 0; var research = 0; var other = 0
    for (l in lines) when {
      l.contains("Construction", true) -> build++
      l.contains("Training", true) -> train++
      l.contains("Research", true) -> research++
      else -> other++
    }
    val parts = ArrayList<String>()
    // Only builds and other alerts get a plural: 2 builds make "2 builds done", and 1 other alert
    // makes "1 alert".
    if (build > 0) parts.add("$build build${if (build > 1) "s" else ""} done")
    if (train > 0) parts.add("$train trained")
    if (research > 0) parts.add("$research research")
    if (other > 0) parts.add("$other alert${if (other > 1) "s" else ""}")
    return parts.joinToString(" · ")
  }

  /**
   * The code is the PendingIntent request code. With FLAG_UPDATE_CURRENT, two intents for
   * MainActivity that share a code would overwrite each other's "hash" extra, so each caller
   * passes its own code.
   */
  fun openIntent(ctx: Context, route: String?, code: Int): PendingIntent {
    val i = Intent(ctx, MainActivity::class.java).apply {
      // With SINGLE_TOP, a MainActivity already at the top of its task gets the intent through
      // onNewIntent instead of a second instance being created.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      if (!route.isNullOrEmpty()) putExtra("hash", route)
    }
    return PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  /** group summary: badge + title summary + actions (Open / Mark all read) */
  private val groups = LinkedHashMap<String, MutableList<String>>()
  /**
   * Holds the notification ids posted per group key. The size of a group's list decides when the
   * summary appears, and only clearAll or forgetGroups empties it.
   */
  private val groupIds = HashMap<String, MutableList<Int>>()
  /**
   * Plain alert ids start here and wrap, which keeps them below the report range starting at
   * 2_000_000 and the countdown range starting at 3_000_000.
   */
  private var nextId = 1000

  // ── The single entry point: render an alert message ──────────────────────
  fun post(ctx: Context, m: JSONObject, multiWorld: Boolean) {
    // An alert without a title is dropped before it is logged or counted.
    val title = m.optString("title"); if (title.isEmpty()) return
    val body = m.optString("body")
    val level = m.optString("level", "info")
    // A missing category falls back by level: "danger" becomes "attack", and anything else becomes
    // "world".
    val cat = m.optString("cat").ifEmpty { if (level == "danger") "attack" else "world" }
    val world = m.optString("world")
    // Without a link, the url is cut to a route, so "/#/reports/5" becomes "reports/5".
    val link = m.optString("link").ifEmpty { m.optString("url").removePrefix("/#/").removePrefix("/") }
    val route = link.ifEmpty { null }
    val town = m.optString("town")
    val at = m.optLong("at", 0L)
    val mv = m.optLong("mv", 0L)
    // Logging happens before the branch, so countdown alerts are logged too.
    NotifLog.add(ctx, title, body, route, cat, world, level)

    // ETA known and a town given → live countdown
    if (at > System.currentTimeMillis() && town.isNotEmpty()) {
      // The world is passed only in multi-world mode, so countdown shows a subtext only then.
      countdown(ctx, title, body, town, at, mv, cat, route ?: "military/forces", if (multiWorld) world else "")
      if (Prefs.speak(ctx)) speak(ctx, spoken(title, town, at, cat))
      Threats.add(ctx, mv, at)
      return
    }

    val nm = ctx.getSystemService(NotificationManager::class.java)
    val channel = channelFor(cat, level)
    // With world "w2" and town "Alpha", the key is "pf:w2:Alpha". With no town and cat "trade", it
    // is "pf:w2:Trade".
    val group = "pf:" + world + ":" + (if (town.isNotEmpty()) town else kindLabel(cat))
    // After 900000 is used, the next id is 1000 again. Ids from an earlier round are reused, and
    // notify replaces whatever is still shown under them.
    val id = nextId++; if (nextId > 900000) nextId = 1000

    // The count is raised before the builder reads it, so setNumber shows the count that includes
    // this alert.
    AlertService.unread++
    val nb = Notification.Builder(ctx, channel)
      .setSmallIcon(R.drawable.ic_stat)
      .setColor(if (level == "danger") 0xFFFF4D5E.toInt() else COLOR)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body)) // expanded body
      .setAutoCancel(true)
      .setNumber(AlertService.unread)
      .setBadgeIconType(Notification.BADGE_ICON_SMALL)
      .setContentIntent(openIntent(ctx, route, id))
      .setGroup(group)
    // Attack and strike alerts become alarms, chat and DM alerts become messages, and the rest
    // become events.
    nb.setCategory(when (channel) { CH_ATTACK, CH_STRIKE -> Notification.CATEGORY_ALARM; CH_DM, CH_CHAT -> Notification.CATEGORY_MESSAGE; else -> Notification.CATEGORY_EVENT })
    if (multiWorld && world.isNotEmpty()) nb.setSubText(world)
    nm.notify(id, nb.build())

    // group summary with the last lines + mark-all-read action
    val lines = groups.getOrPut(group) { ArrayList() }
    // The newest line goes first, which puts it at the top of the inbox style.
    lines.add(0, title + (if (body.isNotEmpty()) " — $body" else ""))
    // At most seven lines are kept, and the summary shows six of them.
    while (lines.size > 7) lines.removeAt(lines.size - 1)
    groupIds.getOrPut(group) { ArrayList() }.add(id)
    // one alert shows alone; the accordion (summary) appears from the second
    // one on, so that solitary notifications don't clutter.
    if ((groupIds[group]?.size ?: 1) >= 2) {
      // The summary always uses group.hashCode() as its id, so each new alert replaces the same
      // summary notification.
      val s = Notification.Builder(ctx, channel)
        .setSmallIcon(R.drawable.ic_stat)
        .setColor(COLOR)
        .setContentTitle(if (town.isNotEmpty()) town else kindLabel(cat))
        .setContentText(summarize(lines))
        .setStyle(Notification.InboxStyle().let { st ->
          st.setBigContentTitle((if (town.isNotEmpty()) town else kindLabel(cat)) + ": " + summarize(lines))
          lines.take(6).forEach { st.addLine(it) }
          // The trailing st is the value returned by let, which hands the configured style to
          // setStyle.
          if (multiWorld && world.isNotEmpty()) st.setSummaryText(world); st
        })
        .setGroup(group)
        .setGroupSummary(true)
        // children keep alerting on their own; the accordion is silent so
        // its repeated updates don't make more noise
        .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
        .setAutoCancel(true)
        .setContentIntent(openIntent(ctx, if (town.isNotEmpty()) "base" else route, group.hashCode()))
        .addAction(Notification.Action.Builder(null, "✓ Mark all read", readAllIntent(ctx)).build())
        .build()
      // The summary is posted after the child alert, so the group already has a child when its
      // summary arrives.
      nm.notify(group.hashCode(), s)
    }
  }

  /**
   * The fixed request code 77 makes every summary share one broadcast PendingIntent.
   */
  private fun readAllIntent(ctx: Context): PendingIntent =
    PendingIntent.getBroadcast(ctx, 77, Intent(ctx, ActionReceiver::class.java).setAction(ACTION_READ_ALL),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  // ── Final battle report ──────────────────────────────────────────────────
  fun report(ctx: Context, m: JSONObject, multiWorld: Boolean) {
    // A missing id reads as 0, which gives the route "reports/0".
    val id = m.optLong("id"); val outcome = m.optString("outcome")
    val title = m.optString("title"); val town = m.optString("town")
    val summary = m.optString("summary").ifEmpty { "New report — tap to view" }
    val world = m.optString("world")
    // The log uses level "danger" only for a loss.
    NotifLog.add(ctx, title, summary, "reports/$id", "report", world, if (outcome == "loss") "danger" else "info")
    BattleCam.end(ctx, town)
    val color = when (outcome) { "win" -> 0xFF3DDC84.toInt(); "loss" -> 0xFFFF4D5E.toInt(); else -> COLOR }
    val emoji = when (outcome) { "win" -> "✅ "; "loss" -> "❌ "; else -> "📜 " }
    // For id 1234567, nid is 2_000_000 + 234_567 = 2_234_567. The View and Share actions use nid +
    // 1 and nid + 2 so their PendingIntents stay separate.
    val nid = (2_000_000 + id % 1_000_000).toInt()
    // Reports count toward the unread badge like plain alerts do.
    AlertService.unread++
    val share = Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, "$title\n$summary"), "Share report")
    // losses go to the attacks channel (alive, with sound); the rest to world
    val nb = Notification.Builder(ctx, if (outcome == "loss") CH_ATTACK else CH_WORLD)
      .setSmallIcon(R.drawable.ic_stat).setColor(color).setColorized(false)
      .setContentTitle(emoji + title)
      .setContentText(summary)
      .setStyle(Notification.BigTextStyle().bigText(summary))
      .setAutoCancel(true).setNumber(AlertService.unread)
      .setContentIntent(openIntent(ctx, "reports/$id", nid))
      .addAction(Notification.Action.Builder(null, "📜 View report", openIntent(ctx, "reports/$id", nid + 1)).build())
      .addAction(Notification.Action.Builder(null, "↗ Share", PendingIntent.getActivity(ctx, nid + 2, share, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)).build())
      .setGroup("pf:$world:reports")
    if (multiWorld && world.isNotEmpty()) nb.setSubText(world)
    // A report with the same id modulo 1_000_000 replaces the earlier notification.
    ctx.getSystemService(NotificationManager::class.java).notify(nid, nb.build())
  }

  // ── Battle countdown: chronometer counting down + defend/map actions ─────
  private val VIB_ATTACK = longArrayOf(0, 700, 250, 700, 250, 1100) // ⚠ urgent pulse
  /**
   * Each pattern gives an initial delay and then alternates on and off times in milliseconds.
   */
  private val VIB_STRIKE = longArrayOf(0, 90, 60, 90, 60, 90, 60, 90, 60, 90, 60, 400)
  private val VIB_ECON = longArrayOf(0, 45)
  private val VIB_CHAT = longArrayOf(0, 40, 90, 40)  // soft double tap
  private val VIB_DM = longArrayOf(0, 120, 110, 120)
  private val VIB_WORLD = longArrayOf(0, 70)
  /**
   * The handler runs the landing callbacks and all TTS work, so that state is touched only on the
   * main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Only the main-thread callback and countdown itself touch this map.
   */
  private val countdownIds = HashMap<String, Int>() // notification id per town + movement

  private fun countdown(ctx: Context, title: String, body: String, town: String, at: Long, mv: Long, cat: String, route: String, world: String) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // The movement id is part of the key, so two armies heading to one town get separate
    // countdowns.
    val key = town + ":" + mv
    // For key "Alpha:42", the id is 3_000_000 plus the low 20 bits of its hash, which lands
    // between 3_000_000 and 4_048_575. Repeats of the same key reuse the id and update the
    // notification in place.
    val id = countdownIds.getOrPut(key) { (key.hashCode() and 0xFFFFF) + 3_000_000 }
    val strike = cat == "strike"
    // Every countdown refresh counts as another unread alert.
    AlertService.unread++
    val nb = Notification.Builder(ctx, if (strike) CH_STRIKE else CH_ATTACK)
      .setSmallIcon(R.drawable.ic_stat)
      .setColor(0xFFFF4D5E.toInt())
      .setContentTitle(title)
      .setContentText(if (strike) "Impact at $town" else "Arriving at $town")
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setWhen(at)
      .setShowWhen(true)
      .setUsesChronometer(true)
      .setChronometerCountDown(true)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .setTimeoutAfter(at - System.currentTimeMillis() + 1000)
      .setCategory(Notification.CATEGORY_ALARM)
      .setContentIntent(openIntent(ctx, route, id))
      .addAction(Notification.Action.Builder(null, "🛡️ Defend", openIntent(ctx, "military/forces", id + 1)).build())
      .addAction(Notification.Action.Builder(null, "🗺️ Map", openIntent(ctx, "map", id + 2)).build())
    if (world.isNotEmpty()) nb.setSubText(world)
    // setOnlyAlertOnce means updates under the same id do not sound again.
    nm.notify(id, nb.build())
    // when it lands: forget the countdown id and start the battle ticker. A repeated alert
    // replaces the landing it posted before (the interned key is the token).
    main.removeCallbacksAndMessages(key.intern())
    // The wall-clock delay is moved onto the uptime clock. An arrival time already past gives a
    // delay of 0 and starts the ticker at once.
    main.postAtTime({
      countdownIds.remove(key)
      BattleCam.start(ctx, town, strike, route)
    }, key.intern(), SystemClock.uptimeMillis() + (at - System.currentTimeMillis()).coerceAtLeast(0))
  }

  private fun spoken(title: String, town: String, at: Long, cat: String): String {
    // Whole minutes are floored. At 90 minutes left, the text is "in 90 minutes". At 150 minutes,
    // it is "in 2 hours", because of integer division.
    val mins = ((at - System.currentTimeMillis()) / 60000).coerceAtLeast(0)
    val t = when {
      mins < 1 -> "in less than a minute"
      mins == 1L -> "in 1 minute"
      mins < 120 -> "in $mins minutes"
      else -> "in ${mins / 60} hours"
    }
    return when {
      // The strike category wins even when the title mentions reinforcements.
      cat == "strike" -> "Missile warning. Impact on $town $t."
      title.contains("Reinforcement", true) -> "Reinforcements arriving at $town $t."
      else -> "Incoming attack on $town $t."
    }
  }

  // ── Voice alert (TTS) ────────────────────────────────────────────────────
  private var tts: TextToSpeech? = null
  /**
   * Stays false until the engine's init callback reports SUCCESS.
   */
  private var ttsReady = false
  /**
   * Holds the texts that arrive while the engine is still starting.
   */
  private val ttsQueue = ArrayList<String>()
  /**
   * The first call creates the engine with the application context. Calls made before
   * initialization finishes are queued and spoken together once it succeeds, and on failure the
   * queue is dropped.
   */
  fun speak(ctx: Context, text: String) {
    main.post {
      if (tts == null) tts = TextToSpeech(ctx.applicationContext) { s ->
        ttsReady = s == TextToSpeech.SUCCESS
        if (ttsReady) { tts?.language = Locale.getDefault(); ttsQueue.forEach { say(it) } }
        // A failed engine is dropped after this round, so the next alert tries a new one.
        else main.post { tts?.shutdown(); tts = null }
        ttsQueue.clear()
      }
      // While tts exists but is not ready yet, the text waits in the queue.
      if (ttsReady) say(text) else ttsQueue.add(text)
    }
  }
  /**
   * QUEUE_ADD keeps each announcement from cutting off one that is still being spoken.
   */
  private fun say(t: String) { tts?.speak(t, TextToSpeech.QUEUE_ADD, null, "pf" + t.hashCode()) }

  /** wipe every alert notification, keeping the connection, battle tickers and countdowns */
  fun clearAll(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // The id and channel checks leave id 1 and the battle channel in place, as the comment above
    // says.
    nm.activeNotifications.forEach { sbn ->
      if (sbn.id == 1 || sbn.notification.channelId == CH_BATTLE) return@forEach
      // Live countdowns take 3_000_000 plus the low 20 bits of their key hash, so this skips them.
      if (sbn.id in 3_000_000..3_000_000 + 0xFFFFF) return@forEach
      // Plain alerts, their group summaries and reports are cancelled one by one.
      nm.cancel(sbn.id)
    }
    // Clearing the group state makes the next alert in a group show alone again.
    groups.clear(); groupIds.clear()
    // Resetting the count means the next alert shows a badge of 1.
    AlertService.unread = 0
  }

  /** forget the accumulated group lines and ids */
  fun forgetGroups() { groups.clear(); groupIds.clear() }
}
