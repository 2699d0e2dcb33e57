package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class StandardConfig() {	

	@Serializable
	data class Color(
		var rgb: RGB,
		var theme: Theme
    ) {
    	// Local theme id that ThemeManager maps from the theme's id
    	val themeId get () = ThemeManager.getLocalThemeId(theme.id)

	    @Serializable
	    data class RGB(
	        var primary: Primary,
	        var background: Palette,
	        var text: Palette,
			var error: List<Double>,
			var star: List<Double>,
			var success: List<Double>,
			var warning: List<Double>
	    )
	}

	@Serializable
	data class ActivePermissions (
		@SerialName("is_active")
		var isActive: Boolean,
		var permissions: Permissions
	)

	/**
	 * Uses the same "is_active" key as ActivePermissions, minus permissions.
	 */
	@Serializable
	data class Active (
		@SerialName("is_active")
		var isActive: Boolean
	)

}
