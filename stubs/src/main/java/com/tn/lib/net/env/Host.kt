// Stand-in for the maker's Host: the app's host name, sent with each config request.
package com.tn.lib.net.env

object Host {
    var host = "localhost"
}
