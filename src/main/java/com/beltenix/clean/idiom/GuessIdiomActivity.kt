/*
 * A simple screen with a back button, titled by the guess_idiom string.
 */
package com.beltenix.clean.idiom

import com.beltenix.clean.R
import com.beltenix.clean.SimpleScreenActivity

class GuessIdiomActivity : SimpleScreenActivity(R.string.guess_idiom)
