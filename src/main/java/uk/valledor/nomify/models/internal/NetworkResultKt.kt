package uk.valledor.nomify.models.internal
