package flipboard.activities

import androidx.lifecycle.ViewModel

/** State of a screen that outlives configuration changes; see [BaseActivity.createViewModel]. */
open class BaseViewModel : ViewModel()
