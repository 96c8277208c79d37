/*
 * Declares an activity that adds nothing to BaseActivity's behaviour.
 */
package com.pelvero.brokenegg.launcher

import com.pelvero.BaseActivity

class MainActivity : BaseActivity()
