package hu.garvibex.ecoline.models

/**
 * this class describes the ContactID format message.
 */
data class SecuritySystemContactId(
    var contactIdAll: String = "",
    // Characters 1 to 4 are the account number
    var accountNumber: String = "",
    //Character 5 specifies the event qualifier (1 = new event, 3 = new restore)
    var eventQualifier: Int = 0,
    //Characters 6 to 8 are the event code which indicates the type of alert
    var eventCode: Int = 0,
    //Characters 9 to 10 are the partition number
    var partitionNumber: Int = 0,
    //Characters 11 to 13 indicate the zone number
    var zoneNumber: Int = 0
)
