// fastinit
