package com.beltenix.clean.util

import com.beltenix.clean.bean.BaseInfo

/**
 * Reports each item a scan finds: size is the running size of all items found so far, total that
 * of the checked ones.
 */
interface ScanCallback {
    fun onProgress(size: Long, total: Long, info: BaseInfo)
}
