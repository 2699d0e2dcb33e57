package uk.valledor.corenetwork
