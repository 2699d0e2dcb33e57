package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class StandardConfig
	(
		
	)
	{
	
	// SerialName keeps snake_case keys, so renaming these properties leaves the serialized format
	// unchanged.
	@Serializable
	data class Stars
		(
		
		@SerialName("is_active")
		var isActive : Boolean,
		var permissions : Permissions,
		var card : Card
	)
	{
	
		// Decoding fails if edit, delete or create is missing; an absent onlyme becomes false.
		@Serializable
		data class Permissions
			(
			
			var edit : Boolean,
			var delete : Boolean,
			var create : Boolean,
			
			var onlyme : Boolean = false
		)
		{
	
			companion object {
				
			}
		}


		@Serializable
		data class Card
			(
			
			@SerialName("is_inverted")
			var isInverted : Boolean
		)
		{
	
			companion object {
				
			}
		}


		companion object {
			
		}
		
	}
	
	
	companion object {
		
	}
}
