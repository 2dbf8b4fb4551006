// iptop
