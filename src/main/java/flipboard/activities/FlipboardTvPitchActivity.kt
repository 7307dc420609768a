/*
 * Shows a three-page swipeable pitch for a paid TV offer and records how the user leaves it. The
 * pages list feeds the adapter, the progress step and the auto-advance timer. Scroll callbacks
 * fill the progress bar and track the furthest page reached. A five-second timer moves through the
 * pages until it runs out or the user drags. The try-free button starts the subscribe flow and the
 * not-now button finishes the screen. Enter and exit usage events bracket the screen, and the exit
 * event carries the furthest page and whether try-free was tapped.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import app.resources.R
import app.util.AppUtils
import app.util.rx.DisposableSubscriber
import flipboard.gui.FLProgressBar
import flipboard.gui.IconButton
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtils
import flipboard.util.ThanksManager
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.math.max

class FlipboardTvPitchActivity : BaseActivity() {

    override fun getScreenName(): String = "flipboard_tv_pitch"

    /**
     * The adapter's item count, the progress step and the number of timer ticks all come from this
     * list, so adding or removing a page updates all three.
     */
    private val pages = listOf(
        PitchPage(
            R.drawable.tv_pitch_image_page_1,
            R.string.flipboard_tv_pitch_value_prop_1,
            R.string.flipboard_tv_pitch_value_prop_1_description
        ),
        PitchPage(
            R.drawable.tv_pitch_image_page_2,
            R.string.flipboard_tv_pitch_value_prop_2,
            R.string.flipboard_tv_pitch_value_prop_2_description
        ),
        PitchPage(
            R.drawable.tv_pitch_image_page_3,
            R.string.flipboard_tv_pitch_value_prop_3,
            R.string.flipboard_tv_pitch_value_prop_3_description
        )
    )

    /**
     * Counts from 1, not 0, because the first page is already on screen when the activity opens.
     * It only ever grows and is sent as number_items in the exit event.
     */
    private var furthestPage = 1
    /**
     * Set by a try-free tap and reported as success 1 or 0 in the exit event. It is never cleared,
     * so later navigation does not undo it.
     */
    private var tryFreeSelected = false
    /**
     * Holds the auto-advance timer. It is nulled when the timer completes or when the user drags
     * the pager, so the null-safe dispose in the drag callback is harmless after either.
     */
    private var subscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        touchEnabled = false

        setContentView(R.layout.flipboard_tv_pitch)

        // Setup the progressbar
        val pageProgress = 100f / pages.size
        val progressBar = findViewById<FLProgressBar>(R.id.flipboard_tv_pitch_progress_bar)
        // Starts one step full, because page one is visible. With three pages the step is 100/3,
        // about 33.3.
        progressBar.progress = pageProgress

        // Setup the carousel
        val viewPager = findViewById<ViewPager2>(R.id.flipboard_tv_pitch_pager)
        viewPager.adapter = PitchAdapter()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Fills smoothly while swiping. For example, halfway from the second page to the
                // third gives position 1 and offset 0.5, so the bar is 33.3 × 2.5 ≈ 83.3. A
                // settled last page gives 33.3 × 3 = 100.
                progressBar.progress = pageProgress * (position + 1 + positionOffset)
            }

            override fun onPageSelected(position: Int) {
                // Position is zero-based, so it is shifted to match the 1-based furthestPage.
                // Using max keeps swiping back from lowering the count.
                furthestPage = max(furthestPage, position + 1)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Stop the auto-advance timer once the user drags the pager
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    // Only a user drag cancels the timer. The timer's own page changes are not
                    // drags, so they do not stop it.
                    subscription?.dispose()
                    subscription = null
                }
            }
        })

        // Setup extra space between pages.
        viewPager.setPageTransformer(MarginPageTransformer(viewPager.resources.getDimensionPixelSize(R.dimen.spacing_32)))

        // Start the RXTimer to move through the pages
        val carouselInterval = 5L
        // Emits count = lastIndex values starting at 1, after a 5-second delay and then every 5
        // seconds. With three pages it sets page 1 at 5 s and page 2 at 10 s, then completes. Page
        // 0 is never emitted because it is already shown, and each value is used directly as the
        // pager index.
        subscription = Observable
            .intervalRange(1L, pages.lastIndex.toLong(), carouselInterval, carouselInterval, TimeUnit.SECONDS)
            .compose { AppUtils.applySchedulers(it) }
            .doOnNext { currentPage -> viewPager.currentItem = currentPage.toInt() }
            .doOnComplete { subscription = null }
            .compose { ActivityUtils.bindTo(it, viewPager) }
            .subscribeWith(DisposableSubscriber())

        val tryPlus = findViewById<IconButton>(R.id.flipboard_tv_pitch_try_free_button)
        tryPlus.setText(ThanksManager.pitchButtonTextRes)
        tryPlus.setOnClickListener {
            // Recorded before the flow starts, so the exit event counts the tap as a success even
            // if the subscription is not completed.
            tryFreeSelected = true
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.try_free)
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
                set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
                submit()
            }
            // Unlike not-now, this listener does not finish the activity itself. Leaving the
            // screen is left to the subscribe flow.
            ThanksManager.startSubscribeFlow(
                this,
                UsageEvent.MethodEventData.scrollable_pitch,
                "flipboard_tv_pitch",
                openSubscriptionManagement = true,
                launchHome = true
            )
        }

        val notNow = findViewById<View>(R.id.flipboard_tv_pitch_not_now_button)
        notNow.setOnClickListener {
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.skip)
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
                set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
                submit()
            }
            // Closing triggers onDestroy, whose exit event reports success 0 unless try-free was
            // tapped earlier.
            finish()
        }

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
            set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
            submit(true)
        }
    }

    override fun onDestroy() {
        // Logged before super.onDestroy so the activity's state is still intact while the furthest
        // page and success flag are read.
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
            set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
            set(UsageEvent.CommonEventData.number_items, furthestPage)
            set(UsageEvent.CommonEventData.success, if (tryFreeSelected) 1 else 0)
            submit(true)
        }
        super.onDestroy()
    }

    /**
     * Inflates with attachToRoot false, because the RecyclerView attaches item views itself.
     */
    private class PageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_pitch_page, parent, false)
    ) {

        private val pageImage: ImageView = itemView.findViewById(R.id.flipboard_tv_pitch_page_image)
        private val pageValueProp: TextView = itemView.findViewById(R.id.flipboard_tv_pitch_page_value_prop)
        private val pageDescription: TextView = itemView.findViewById(R.id.flipboard_tv_pitch_page_value_prop_description)

        fun bind(page: PitchPage) {
            pageImage.setImageResource(page.imageRes)
            pageValueProp.setText(page.titleRes)
            pageDescription.setText(page.descriptionRes)
        }
    }

    /**
     * Declared inner so it can read the activity's pages list. Page positions map one-to-one onto
     * list indices.
     */
    private inner class PitchAdapter : RecyclerView.Adapter<PageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            return PageViewHolder(parent)
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            holder.bind(pages[position])
        }

        override fun getItemCount(): Int {
            return pages.size
        }
    }

    /**
     * Holds only resource ids. The holder resolves them to an image and two strings when binding.
     */
    private class PitchPage(@DrawableRes val imageRes: Int, @StringRes val titleRes: Int, @StringRes val descriptionRes: Int)

    companion object {

        /**
         * Starts the Flipboard TV Pitch Activity.
         *
         * @param context         A [Context] used to launch the activity
         * @param targetSectionId Optional target section id added to the intent
         */
        fun start(context: Context, targetSectionId: String? = null) {
            // The target section extra is added only when an id is given. A null argument leaves
            // the intent with no extra.
            context.startActivity(Intent(
                context,
                FlipboardTvPitchActivity::class.java
            ).apply { targetSectionId?.let { putExtra("extra_target_section_id", it) } })
        }
    }
}
