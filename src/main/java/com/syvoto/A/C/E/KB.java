/*
 * Forwards each jA method unchanged to the instance given at construction. Its only own state is
 * the LB array from C(), made with four null entries on the first call and returned as the same
 * array afterwards, so all callers share and fill it.
 */
package com.syvoto.A.C.E;

/**
 * Delegates all calls to the wrapped instance and lazily provides four LB slots.
 */
class KB implements jA
{
  private jA D;
	private com.syvoto.A.B.LB[] E;

  public KB(jA delegate) 
  {
    this.D = delegate;
  }

  
  public com.syvoto.A.B.LB[] C()
  {
		if (E == null)
		{
			E = new com.syvoto.A.B.LB[4];
		}
    return E;
  }


  @Override
  public void A(com.syvoto.A.B.FA  listener)
  {
    D.A(listener);
  }
  
  @Override
  public com.syvoto.A.B.s A()
  {
    return D.A();
  }
  @Override
  public wA A(int index)
  {
    return D.A(index);
  }
  @Override
  public double B(int index)
  {
    return D.B(index);
  }
  @Override
  public com.syvoto.A.B.GB B()
  {
    return D.B();
  }
  @Override
  public wA D(int index)
  {
    return D.D(index);
  }
  @Override
  public double C(int index)
  {
    return D.C(index);
  }
  @Override
  public wA E(int index)
  {
    return D.E(index);
  }
  @Override
  public double F(int index)
  {
    return D.F(index);
  }
  @Override
  public int G(int index)
  {
    return D.G(index);
  }
}
