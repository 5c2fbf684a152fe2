// Stand-in for AppIntro's SliderPage (com.github.paolorotolo.appintro.model): a small replacement written from the app's calls.
package com.github.paolorotolo.appintro.model

class SliderPage {
    var title: CharSequence? = null
    var description: CharSequence? = null
    var imageDrawable: Int = 0
    var bgColor: Int = 0
    var titleColor: Int = 0
    var descColor: Int = 0
}
