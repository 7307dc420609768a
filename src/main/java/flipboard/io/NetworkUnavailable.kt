package flipboard.io

class NetworkUnavailable : NetworkState()
