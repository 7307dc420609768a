package flipboard.activities

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import app.resources.R
import flipboard.service.FlipboardManager

/** Lets the user pick how many items a page of one section shows ("extra_section_id"): fewer, as laid out, or more. */
class SettingsDensityActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra("extra_section_id") ?: return finish()
        val prefs = FlipboardManager.instance.sharedPreferences
        val current = prefs.getString("item_density_$sectionId", null) ?: DENSITIES[1]
        val choices = RadioGroup(this)
        DENSITIES.forEachIndexed { index, density ->
            choices.addView(RadioButton(this).apply {
                id = index + 1
                text = getDensityLabel(density, false)
                isChecked = density == current
            })
        }
        choices.setOnCheckedChangeListener { _, checkedId ->
            prefs.edit().putString("item_density_$sectionId", DENSITIES[checkedId - 1]).apply()
        }
        setContentView(choices)
    }

    override fun getScreenName(): String = "settings_density"

    companion object {
        /** Fewer (larger) items per page, the layout's own choice, or more (smaller) items. */
        val DENSITIES = listOf("fewer", "normal", "more")

        /** The name of [density] to show ([short]: for a menu item). */
        @JvmStatic
        fun getDensityLabel(density: String, short: Boolean): String {
            val resources = FlipboardManager.instance.resources
            return when (density) {
                "fewer" -> resources.getString(if (short) R.string.density_fewer_short else R.string.density_fewer)
                "more" -> resources.getString(if (short) R.string.density_more_short else R.string.density_more)
                else -> resources.getString(if (short) R.string.density_normal_short else R.string.density_normal)
            }
        }
    }
}
