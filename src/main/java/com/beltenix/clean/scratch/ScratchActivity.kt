/*
 * The same simple screen, titled by the scratch_card string.
 */
package com.beltenix.clean.scratch

import com.beltenix.clean.R
import com.beltenix.clean.SimpleScreenActivity

class ScratchActivity : SimpleScreenActivity(R.string.scratch_card)
