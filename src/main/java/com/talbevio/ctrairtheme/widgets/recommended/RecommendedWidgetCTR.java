/*
 * Adds nothing to RecommendedWidget; all its behavior is inherited.
 */
package com.talbevio.ctrairtheme.widgets.recommended;

import com.talbevio.widgets.recommended.RecommendedWidget;

public class RecommendedWidgetCTR extends RecommendedWidget {
	
}
