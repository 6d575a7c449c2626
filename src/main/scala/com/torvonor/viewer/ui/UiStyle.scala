package com.torvonor.viewer.ui

object UiStyle {
    /** Opacity of a disabled widget. */
    val DisableFade = 0.6f

    /* Sprite map keys. */

    val SpriteBorder = "Border"

    /* Fonts. */

    val FontSize: Int = 20
    val FontSizeSmall: Int = 16

    val StyleLabelSmall = "LabelSmall"
    val StyleLabel = "Label"
    val StyleLabelTitle = "LabelTitle"
    val StyleLabelBordered = "LabelBordered"
    val StyleLabelButton = "LabelButton"
    val StyleTextField = "TextField"

    val StyleIndicatorClear = "IndicatorClear"
    val StyleIndicatorReading = "IndicatorReading"
    val StyleOnDevice = "IndicatorOnDevice"
    val StyleIndicatorRead = "IndicatorRead"
    val StylePreviewBg = "PreviewBackground"
    val StyleOverlayThumbnail = "OverlayThumbnail"
    val StyleOverlayPanel = "OverlayPanel"
    val StyleUnselected = "MediaUnselected"
    val StylePreSelected = "MediaPreSelected"
    val StyleSelected = "MediaSelected"
    val StyleConnecting = "DeviceConnecting"
    val StyleConnected = "DeviceConnected"
    val StyleDisconnected = "DeviceDisconnected"

    val StyleSynchronize = "DeviceSynchronize"

    val StyleLabelList = "LabelList"
    val StyleLabelListPreSelected = "LabelListPreSelected"
    val StyleLabelListSelected = "LabelListSelected"

    val StyleLabelOnlyRead = "LabelOnlyRead"
    val StyleLabelOnlyUnread = "LabelOnlyUnead"
    val StyleLabelRead = "LabelRead"
    val StyleLabelUnread = "LabelUnread"

    val StylePageNumber = "PageNumber"

    /** Splits a string into multiple lines. No word will be splitted up
      * except when it is longer than the max length itself. Existing line
      * breaks will be kept.
      *
      * @param s         String to split.
      * @param maxLength Maximal length of each line.
      * @return The new string with line breaks.
      */
    def splitByLength(s: String, maxLength: Int): String = {
        // A string no longer than maxLength is returned unchanged.
        if (s.length > maxLength) {
            val sb: StringBuilder = new StringBuilder()
            var count: Int = 0
            // Runs of spaces act as one separator, and line breaks are not split on. Example with
            // maxLength 5: "aa bb cc" becomes "aa bb\ncc".
            for (word <- s.split(" +")) {
                // The extra 1 accounts for the space that would separate this word from the
                // previous one.
                var check: Int = if (count == 0) word.length else count + 1 + word.length
                if (check > maxLength) {
                    sb.append('\n')

                    if (word.length > maxLength)
                        // Over-long words are cut into maxLength pieces. Example with maxLength 3:
                        // "abcdefg" becomes "abc\ndef\ng".
                        sb.append(word.grouped(maxLength).mkString("\n"))
                    else
                        sb.append(word)

                    count = word.length
                } else {
                    if (count != 0) {
                        sb.append(' ')
                    }
                    sb.append(word)
                    count = check
                }
            }

            sb.toString
        } else {
            s
        }
    }
}
