% Stand-in for the host scheduler's MATLAB bridge helper: keeps the proxy struct for the script.
function mf_set_proxy(proxy)
  global MF_PROXY;
  MF_PROXY = proxy;
end
