/*
 * Builds the whole screen in code: a text area stacked above an on-screen keyboard, with a row of
 * small buttons floating over the top edge, and wires them to a TypingGame, a key-sound player, a
 * speech client and a set of preference stores. At startup, each stored setting is loaded and
 * pushed into both the matching button and the audio or text object it controls; each later toggle
 * updates that object and writes back to its store. Key presses travel from KeyboardView to onKey,
 * which feeds the game and, only for a typed result, redraws the text, saves it and refreshes the
 * enabled state of the page buttons. Every dialog is a full-size child view added on top of root
 * and removed again from its own callbacks.
 */
package com.dordabex.letters

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.LocaleList
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.LinearLayout

class MainActivity : Activity() {

    /**
     * Each store is created on first access with the activity as its context, which happens in
     * onCreate after the base context has been attached.
     */
    private val textStore by lazy { TextStore(this) }
    private val soundStore by lazy { SoundStore(this) }
    private val ttsStore by lazy { TtsStore(this) }
    private val wordVolumeStore by lazy { TtsVolumeStore(this) }
    private val autoSpaceStore by lazy { AutoSpaceStore(this) }
    private val stressStore by lazy { StressStore(this) }
    private val termsStore by lazy { TermsStore(this) }
    /**
     * These views are assigned inside buildRoot; reading any of them before
     * setContentView(buildRoot()) throws UninitializedPropertyAccessException.
     */
    private lateinit var root: FrameLayout
    private lateinit var topHalf: TopHalfView
    private lateinit var keyboard: KeyboardView
    private lateinit var clearButton: ClearButtonView
    private lateinit var stressButton: StressButtonView
    private lateinit var soundButton: SoundButtonView
    private lateinit var playAllButton: PlayAllButtonView
    private lateinit var helpButton: HelpButtonView
    private lateinit var settingsButton: SettingsButtonView
    private lateinit var keySound: KeySound
    private lateinit var ttsClient: TtsClient
    private lateinit var game: TypingGame

    /**
     * Copies the incoming configuration, replaces its locale list with Russian and attaches a
     * context built from it, so resources resolve in Russian whatever the device language.
     */
    override fun attachBaseContext(base: Context) {
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocales(LocaleList.forLanguageTags("ru"))
        super.attachBaseContext(base.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // buildRoot must run first, because the lines below use soundButton, topHalf, stressButton
        // and playAllButton, which it assigns.
        setContentView(buildRoot())
        hideSystemBars()

        keySound = KeySound(this)
        val savedMuted = soundStore.loadMuted()
        keySound.isMuted = savedMuted
        soundButton.setMuted(savedMuted)

        ttsClient = TtsClient(this)
        // The play-all button is reset only when isBusy() reports false, so a finish notification
        // that arrives while the client is still busy leaves the button in its playing state.
        ttsClient.setOnPlaybackFinished {
            if (!ttsClient.isBusy()) playAllButton.setPlaying(false)
        }
        ttsClient.setOnNetworkStateChanged { active ->
            topHalf.setNetworkActive(active)
        }

        val stressMode = stressStore.loadMode()
        stressButton.setStressEnabled(stressMode)
        topHalf.setStressMode(stressMode)

        val speaker = ttsStore.loadSpeaker()
        keySound.setSpeaker(speaker)
        ttsClient.setSpeaker(speaker)
        // Volume is stored as an integer percent and passed to the client as a fraction, e.g. 80
        // becomes 0.8f.
        ttsClient.setVolume(wordVolumeStore.loadVolume() / 100f)
        ttsClient.startupCleanup()

        topHalf.setOnSpeechListener(object : TopHalfView.OnSpeechListener {
            // The range from Speech is inclusive, so last + 1 turns it into the exclusive end that
            // markedRange takes; a null range, such as a tap that is not on a word, speaks
            // nothing.
            override fun onWordTap(charIndex: Int) {
                val range = Speech.wordRange(game.text, charIndex) ?: return
                speak(Stress.markedRange(game.text, game.stressed, range.first, range.last + 1))
            }
            override fun onSentenceHold(charIndex: Int) {
                // The sentence text is trimmed so surrounding whitespace in the range is not sent
                // to speech.
                val range = Speech.sentenceRange(game.text, charIndex) ?: return
                val sentence = Stress.markedRange(game.text, game.stressed, range.first, range.last + 1)
                speak(sentence.trim())
            }
        })
        topHalf.setOnStressListener { onStressTap(it) }

        val autoSpace = autoSpaceStore.loadAutoSpace()
        // The game is restored from the saved text before update and updatePageControlState, since
        // both read game.text.
        game = TypingGame(textStore.load(), autoSpace)
        topHalf.update(game.text, game.stressed)
        updatePageControlState()

        // Added last, so the terms dialog sits above every button added in buildRoot.
        if (!termsStore.isAccepted()) showFirstRunTerms()
    }

    override fun onDestroy() {
        // Audio resources are released before the base class tears the activity down.
        keySound.release()
        ttsClient.release()
        super.onDestroy()
    }

    /**
     * Word and sentence speech shares the key-sound mute flag and is skipped when that flag is on;
     * play-all calls ttsClient directly and does not pass through this check.
     */
    private fun speak(text: String) {
        if (keySound.isMuted) return
        if (text.isNotEmpty()) ttsClient.speak(text)
    }

    private fun buildRoot(): View {
        root = FrameLayout(this)
        root.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFFEDF0F5.toInt(), 0xFFDEE6EF.toInt()),
        )

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        // Both children have zero height with weights 5 and 7, so the text area takes 5/12 of the
        // column and the keyboard takes 7/12.
        topHalf = TopHalfView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 5f,
            )
        }
        keyboard = KeyboardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 7f,
            )
            setOnKeyListener { key -> onKey(key) }
        }
        column.addView(topHalf)
        column.addView(keyboard)
        root.addView(column)

        val pageButtonSize = dp(32f)
        val pageButtonMargin = dp(20f)
        val pageButtonTop = dp(10f)
        val pageButtonGap = dp(12f)

        helpButton = HelpButtonView(this).apply {
            setOnHelpListener { showHelpInfo() }
        }
        root.addView(helpButton, FrameLayout.LayoutParams(
            pageButtonSize, pageButtonSize, Gravity.TOP or Gravity.START,
        ).apply {
            topMargin = pageButtonTop
            marginStart = pageButtonMargin
        })

        settingsButton = SettingsButtonView(this).apply {
            setOnSettingsListener { showSettings() }
        }
        root.addView(settingsButton, FrameLayout.LayoutParams(
            pageButtonSize, pageButtonSize, Gravity.TOP or Gravity.START,
        ).apply {
            topMargin = pageButtonTop
            // Places the settings button to the right of help: 20 + 32 + 12 = 64 dp from the start
            // edge.
            marginStart = pageButtonMargin + pageButtonSize + pageButtonGap
        })

        playAllButton = PlayAllButtonView(this).apply {
            setOnPlayAllToggledListener { onPlayAllToggled(it) }
        }
        root.addView(playAllButton, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, pageButtonSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        ).apply {
            topMargin = pageButtonTop
        })

        stressButton = StressButtonView(this).apply {
            setOnStressModeToggledListener { onStressToggled(it) }
        }
        // End-aligned buttons are positioned by their distance from the right edge: exit at 20 dp,
        // sound at 20 + 64 = 84, clear at 20 + 160 = 180, and stress at 20 + 12 + 192 = 224.
        root.addView(stressButton, FrameLayout.LayoutParams(
            pageButtonSize, pageButtonSize, Gravity.TOP or Gravity.END,
        ).apply {
            topMargin = pageButtonTop
            marginEnd = pageButtonMargin + pageButtonGap + pageButtonSize * 6
        })

        clearButton = ClearButtonView(this).apply {
            setOnClearListener { showClearConfirm() }
        }
        root.addView(clearButton, FrameLayout.LayoutParams(
            pageButtonSize, pageButtonSize, Gravity.TOP or Gravity.END,
        ).apply {
            topMargin = pageButtonTop
            marginEnd = pageButtonMargin + pageButtonSize * 5
        })

        soundButton = SoundButtonView(this).apply {
            setOnSoundToggledListener { onSoundToggled(it) }
        }
        root.addView(soundButton, FrameLayout.LayoutParams(
            pageButtonSize, pageButtonSize, Gravity.TOP or Gravity.END,
        ).apply {
            topMargin = pageButtonTop
            marginEnd = pageButtonMargin + pageButtonSize * 2
        })

        // The exit button is not kept in a field, because only its listener is ever used.
        root.addView(ExitButtonView(this).apply {
            setOnExitListener { onExit() }
        }, FrameLayout.LayoutParams(
            pageButtonSize, pageButtonSize, Gravity.TOP or Gravity.END,
        ).apply {
            topMargin = pageButtonTop
            marginEnd = pageButtonMargin
        })

        return root
    }

    /**
     * The key sound plays for every key, including keys the game does not accept; any result other
     * than TYPED returns before the redraw and save.
     */
    private fun onKey(key: Key) {
        keySound.play(key)
        if (game.press(key) != TypingGame.Result.TYPED) return
        topHalf.update(game.text, game.stressed)
        // The marked form is saved so that stress marks survive a restart along with the text.
        textStore.save(game.markedText)
        updatePageControlState()
    }

    /**
     * Backspace and clear are disabled when there is no text, while play-all stays enabled during
     * playback so it can still be stopped after the text is cleared.
     */
    private fun updatePageControlState() {
        val hasText = game.text.isNotEmpty()
        keyboard.setBackspaceEnabled(hasText)
        clearButton.isEnabled = hasText
        playAllButton.isEnabled = hasText || playAllButton.isPlaying()
    }

    private fun onSoundToggled(muted: Boolean) {
        keySound.isMuted = muted
        soundStore.saveMuted(muted)
    }

    private fun onStressToggled(enabled: Boolean) {
        topHalf.setStressMode(enabled)
        stressStore.saveMode(enabled)
    }

    /**
     * A stress toggle leaves the text itself unchanged, so the page controls are not refreshed
     * here.
     */
    private fun onStressTap(charIndex: Int) {
        game.toggleStress(charIndex)
        topHalf.update(game.text, game.stressed)
        textStore.save(game.markedText)
    }

    private fun onPlayAllToggled(playing: Boolean) {
        if (playing) ttsClient.speak(game.markedText)
        else ttsClient.stop()
    }

    private fun showClearConfirm() {
        val dialog = ClearConfirmDialogView(this)
        // Closing a dialog means removing its view from root, in both the confirm path and the
        // dismiss path.
        dialog.setOnClearPressed {
            clearAllText()
            root.removeView(dialog)
        }
        dialog.setOnDismissedListener { root.removeView(dialog) }
        root.addView(dialog, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private fun clearAllText() {
        // Clearing already empty text returns early, so the store is not rewritten.
        if (game.text.isEmpty()) return
        game.newRound()
        topHalf.update(game.text, game.stressed)
        textStore.save(game.markedText)
        updatePageControlState()
    }

    private fun showHelpInfo() {
        val dialog = HelpDialogView(this, versionName())
        dialog.setOnTermsPressed { showTerms() }
        dialog.setOnGuidePressed { showGuide() }
        dialog.setOnLicensesPressed { showLicenses() }
        dialog.setOnDismissedListener { root.removeView(dialog) }
        root.addView(dialog, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private fun showGuide() {
        val dialog = GuideDialogView(this)
        dialog.setOnDismissedListener { root.removeView(dialog) }
        root.addView(dialog, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private fun showSettings() {
        val dialog = SettingsDialogView(this)
        dialog.setSpeaker(ttsClient.currentSpeaker())
        // Converts the client's fractional volume back to a rounded percent for the slider, e.g.
        // 0.8f becomes 80.
        dialog.setWordVolume(Math.round(ttsClient.currentVolume() * 100f))
        dialog.setAutoSpace(game.autoSpace)
        dialog.setCacheSize(SizeFormat.format(ttsClient.sessionRecordsSize()))
        dialog.setOnSpeakerSelected { onSpeakerSelected(it) }
        dialog.setOnWordVolumeChanged { onWordVolumeChanged(it) }
        dialog.setOnAutoSpaceToggled { onAutoSpaceToggled(it) }
        // After clearing, the size is queried again so the dialog shows the new value instead of
        // the old one.
        dialog.setOnClearCachePressed {
            ttsClient.clearSessionRecords()
            dialog.setCacheSize(SizeFormat.format(ttsClient.sessionRecordsSize()))
        }
        dialog.setOnDismissedListener { root.removeView(dialog) }
        root.addView(dialog, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private fun onSpeakerSelected(speaker: TtsSpeaker) {
        ttsClient.setSpeaker(speaker)
        keySound.setSpeaker(speaker)
        ttsStore.saveSpeaker(speaker)
    }

    private fun onWordVolumeChanged(percent: Int) {
        ttsClient.setVolume(percent / 100f)
        wordVolumeStore.saveVolume(percent)
    }

    private fun onAutoSpaceToggled(enabled: Boolean) {
        game.autoSpace = enabled
        autoSpaceStore.saveAutoSpace(enabled)
    }

    private fun showTerms() {
        val dialog = TermsDialogView(this)
        dialog.setOnDismissedListener { root.removeView(dialog) }
        root.addView(dialog, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private fun showFirstRunTerms() {
        // Only Accept calls markAccepted, so a plain dismiss closes the dialog but leaves
        // isAccepted false, and the dialog appears again on the next launch.
        val dialog = TermsDialogView(this).apply {
            setAcceptMode(true)
        }
        dialog.setOnAcceptPressed {
            termsStore.markAccepted()
            root.removeView(dialog)
        }
        dialog.setOnDismissedListener { root.removeView(dialog) }
        root.addView(dialog, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private fun showLicenses() {
        val dialog = LicensesDialogView(this)
        dialog.setOnDismissedListener { root.removeView(dialog) }
        root.addView(dialog, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    /** versionName берём из PackageManager. */
    private fun versionName(): String {
        // PackageInfo.versionName is nullable, so a missing version falls back to an empty string.
        return packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }

    private fun onExit() {
        // finishAffinity closes this activity together with the activities below it in the task
        // that share its affinity.
        finishAffinity()
    }

    private fun hideSystemBars() {
        // insetsController may be null, in which case the system bars are left as they are;
        // otherwise they are hidden and reappear only briefly when the user swipes.
        val controller = window.insetsController
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun dp(value: Float): Int {
        // The scaled size is truncated, not rounded, e.g. at density 2.75 the value 32 gives 88 px
        // and 12 gives 33 px, while a density of 2.6 turns 20 dp into 52 px.
        return (value * resources.displayMetrics.density).toInt()
    }
}
