/*
 * The same simple screen, titled by the lucky_draw string.
 */
package com.beltenix.clean.lottery

import com.beltenix.clean.R
import com.beltenix.clean.SimpleScreenActivity

class LotteryActivity : SimpleScreenActivity(R.string.lucky_draw)
