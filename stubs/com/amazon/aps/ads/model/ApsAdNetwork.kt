// Stand-in for Amazon APS (com.amazon.aps.ads.model), an ad service that is not served here: the
// mediation network a bid request is made for.
package com.amazon.aps.ads.model

enum class ApsAdNetwork {
    MAX
}
