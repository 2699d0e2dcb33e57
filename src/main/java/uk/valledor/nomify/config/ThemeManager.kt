/*
 * Turns a theme id from the remote configuration into a local style resource by exact string
 * comparison. Any id not listed, including one with extra spaces, yields AppTheme_Default instead
 * of failing.
 */
package uk.valledor.nomify.config

import uk.valledor.nomify.R

object ThemeManager {
    fun getLocalThemeId(remoteId: String) : Int {
        return when(remoteId){
            "13013909040530558" -> R.style.AppTheme_Red
            "13013909040530559" -> R.style.AppTheme_Green
            "13013909040530560" -> R.style.AppTheme_SteelBlue
            "13013909040530561" -> R.style.AppTheme_EerieBlack
            "13013909040530562" -> R.style.AppTheme_Jet
            "13013909040530563" -> R.style.AppTheme_Jonquil
            "13013909040530564" -> R.style.AppTheme_Gamboge
            "13013909040530565" -> R.style.AppTheme_BlackCoral
            "13013909040530566" -> R.style.AppTheme_LaSalleGreen
            "13013909040530567" -> R.style.AppTheme_NomifyBlue
            "13013909040530568" -> R.style.AppTheme_FortemOrange
            "13013909040530569" -> R.style.AppTheme_StaffLeave
            else -> R.style.AppTheme_Default
        }
    }
}
