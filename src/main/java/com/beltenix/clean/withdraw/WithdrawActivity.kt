/*
 * Withdraw screen: a SimpleScreenActivity that is given only the withdraw string.
 */
package com.beltenix.clean.withdraw

import com.beltenix.clean.R
import com.beltenix.clean.SimpleScreenActivity

class WithdrawActivity : SimpleScreenActivity(R.string.withdraw)
