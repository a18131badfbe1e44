function fromLib(x) { return 'lib:' + x; }
