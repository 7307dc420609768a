package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.rengwuxian.materialedittext.validation.METValidator

/** The app's text input. Its validators are checked as the text changes; the first one failing shows its message. */
open class FLEditText : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val validators = mutableListOf<METValidator>()

    /** The most characters the text may have (0: no limit); longer text is not valid. */
    private var maxCharacters = 0

    fun setMaxCharacters(max: Int) {
        maxCharacters = max
    }

    private fun fitsMax(text: String) = maxCharacters <= 0 || text.length <= maxCharacters

    fun addValidator(validator: METValidator) {
        if (validators.isEmpty()) {
            addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    validate()
                }
            })
        }
        validators.add(validator)
    }

    /** Whether the text passes all the validators. */
    open val isValid: Boolean
        get() = text.toString().let { text -> fitsMax(text) && validators.all { it.isValid(text, text.isEmpty()) } }

    /** Checks the text, shows the first failing validator's message as the error; @return whether it passed. */
    open fun validate(): Boolean {
        val text = text.toString()
        error = if (!fitsMax(text)) "${text.length} / $maxCharacters" else validators.firstOrNull { !it.isValid(text, text.isEmpty()) }?.errorMessage
        return error == null
    }

    private val inputLayout: TextInputLayout?
        get() = generateSequence(parent as? View) { it.parent as? View }.take(2).filterIsInstance<TextInputLayout>().firstOrNull()

    /** A note under the field (in the [TextInputLayout] that holds it). */
    var helperText: CharSequence? = null
        set(value) {
            field = value
            inputLayout?.helperText = value
        }

    var helperTextColor: Int = 0
        set(value) {
            field = value
            inputLayout?.setHelperTextColor(ColorStateList.valueOf(value))
        }
}

/** The color [colorRes], read when first used. */
fun View.colorLazy(colorRes: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(context, colorRes) }
